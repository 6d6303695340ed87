// Stand-in for Meta Audience Network's banner AdView, not the real library: there is no ad server
// here. It is a plain view of the banner's height saying "Ad"; loadAd reports it loaded on the
// main looper, and a tap on it reports a click.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setMinimumHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adListener != null) adListener.onAdClicked(AdView.this);
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdLoaded(AdView.this);
            }
        });
    }

    public void destroy() {
        adListener = null;
    }
}
