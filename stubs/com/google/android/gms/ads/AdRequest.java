// Stand-in for the Google Mobile Ads SDK's (AdMob) AdRequest, not the real library: an empty
// request and the error codes the app tells apart.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
