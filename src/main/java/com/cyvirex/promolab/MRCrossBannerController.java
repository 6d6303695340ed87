package com.cyvirex.promolab;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Puts the cross promotion in a screen's banner slot.
 */
public class MRCrossBannerController {

    private Activity mActivity;

    public MRCrossBannerController(Activity activity) {
        this.mActivity = activity;
    }

    public void loadMRBannerController(ViewGroup bannerHolder) {
        new KPCrossViewController(mActivity).loadOfflineCrossList(bannerHolder);
    }
}
