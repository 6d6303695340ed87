/*
 * Holds the user's tier in one static field, null until assigned.
 */
package com.draranor.audio_video_manager._enum;

public class User {
    public static Type type;

    public enum Type{
        FREE,
        SUBSCRIBED
    }
}
