// Stand-in for Meta Audience Network's NativeBannerAdView, not the real library: render gives a
// plain banner-high view naming the ad's placement; a tap on it reports a click.
package com.facebook.ads;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class NativeBannerAdView {
    public enum Type {
        HEIGHT_50(50);

        private final int height;

        Type(int height) {
            this.height = height;
        }
    }

    public static View render(Context context, final NativeBannerAd nativeBannerAd, Type type) {
        TextView view = new TextView(context);
        view.setText("Ad: " + nativeBannerAd.getPlacementId());
        view.setGravity(Gravity.CENTER);
        view.setMinimumHeight((int) (type.height * context.getResources().getDisplayMetrics().density));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nativeBannerAd.getAdListener() != null) nativeBannerAd.getAdListener().onAdClicked(nativeBannerAd);
            }
        });
        return view;
    }
}
