/*
 * A lazily created singleton that logs each executed command at debug level under a single tag.
 */
package com.draranor.audio_video_manager.bugHandling;

import android.util.Log;

/**
 * Writes what the processors do to the log.
 */
public class IssueTracker {
    private static final String TAG = "ISSUE_TRACKER";
    private static IssueTracker issueTracker;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized IssueTracker getInstance() {
        if (issueTracker == null) {
            issueTracker = new IssueTracker();
        }
        return issueTracker;
    }

    public void executingCommand(String command) {
        Log.d(TAG, "executing: " + command);
    }
}
