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
     * Delay in milliseconds before the splash moves on; 1000 is one second.
     */
    private int SPLASH_TIME_OUT = 1000;
    Handler handler;

    private Intent resultIntent;

    private String download_link = "";

    boolean isNotificationHandled = false;

    private void fcmStartAction(String str) {
        boolean contains = str.contains("market:");
        if (contains) {
            String substring = str.substring(str.indexOf("?id=") + 4, str.length());
            if (substring.contains("&")) {
                // Strips from the link's first "&" to its end, so "a.b&x=1" becomes "a.b".
                substring = substring.replace(str.substring(str.indexOf("&"), str.length()), "");
            }
            // Links to another app that is already installed are ignored
            if (!substring.equalsIgnoreCase(getApplicationContext().getPackageName())
                    && KPCrossUtils.getPkgAppsList(getApplicationContext(), true).contains(substring)) {
                return;
            }
        }
        Uri parse = Uri.parse(str);
        // Only market, http and https links are opened. Any other scheme, or none, returns without
        // starting an activity.
        if (!isSupportedLinkScheme(parse.getScheme())) {
            return;
        }
        this.resultIntent = new Intent("android.intent.action.VIEW", parse);
        this.resultIntent.addFlags(1208483840);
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

        // A "dl" extra means the launch carries a link, so the splash delay is skipped. finish()
        // keeps the splash off the back stack either way.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("dl")) {

            onLoadFCM();
            finish();
        } else {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToTheNextPage();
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
                String str = this.download_link;
                String lowerCase = str.toLowerCase();
                if (!(lowerCase.toLowerCase().contains("market:") || lowerCase.toLowerCase().contains("http:"))) {
                    if (!lowerCase.toLowerCase().contains("https:")) {
                        str = "market://details?id=" + this.download_link;
                    }
                }
                fcmStartAction(str);
            }
        }
    }
}
