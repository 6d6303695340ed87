/*
 * Shows the welcome layout, then takes one of two paths. If the launch intent carries a "dl"
 * extra, it opens that link in an outside viewer and closes. Otherwise it waits a short delay,
 * moves on to the trimmer option screen and closes. onCreate chooses the path; onLoadFCM turns the
 * extra into a link and passes it to fcmStartAction, which filters the link and fires an
 * ACTION_VIEW intent.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.draranor.audio_video_manager.R;
import com.cyvirex.promolab.KPCrossUtils;

public class WelcomeActivity extends AppCompatActivity {


    /**
     * Delay in milliseconds before the next page opens; 1000 is one second.
     */
    private int SPLASH_TIME_OUT = 1000;
    Handler handler;

    private Intent resultIntent;

    private String download_link = "";

    boolean isNotificationHandled = false;

    private void fcmStartAction(String link) {
        if (link.contains("market:")) {
            String packageName = link.substring(link.indexOf("?id=") + 4, link.length());
            if (packageName.contains("&")) {
                packageName = packageName.replace(link.substring(link.indexOf("&"), link.length()), "");
            }
            // Links to another app that is already installed are ignored
            if (!packageName.equalsIgnoreCase(getApplicationContext().getPackageName())
                    && KPCrossUtils.getPkgAppsList(getApplicationContext(), true).contains(packageName)) {
                return;
            }
        }
        Uri uri = Uri.parse(link);
        // Only market, http and https schemes are opened; a string with no scheme parses to a null
        // scheme and is dropped, and the caller still finishes the activity.
        if (!isSupportedLinkScheme(uri.getScheme())) {
            return;
        }
        this.resultIntent = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the viewer out of the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
        // opens it in a task of its own each time.
        this.resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(this.resultIntent);
    }

    private static boolean isSupportedLinkScheme(String scheme) {
        return scheme != null
                && (scheme.equalsIgnoreCase("market")
                || scheme.equalsIgnoreCase("http")
                || scheme.equalsIgnoreCase("https"));
    }

    private void goToTheNextPage() {
        Intent intent = new Intent(this, AudioTrimmerOptionSelectorActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("dl")) {

            onLoadFCM();
            // Closing right away means the welcome screen never lingers under the opened link, and
            // the next page is not shown on this path.
            finish();
        } else {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToTheNextPage();
                    // Finishing after the start keeps Back from returning to the welcome screen.
                    finish();
                }
            }, SPLASH_TIME_OUT);
        }

    }

    public void onLoadFCM() {
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey("dl")) {
                this.download_link = extras.getString("dl");
                String link = this.download_link;
                String lowerCaseLink = link.toLowerCase();
                if (!(lowerCaseLink.contains("market:") || lowerCaseLink.contains("http:"))) {
                    if (!lowerCaseLink.contains("https:")) {
                        link = "market://details?id=" + this.download_link;
                    }
                }
                fcmStartAction(link);
            }
        }
    }
}
