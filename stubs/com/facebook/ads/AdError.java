// Stand-in for Meta Audience Network's AdError, not the real library.
package com.facebook.ads;

public class AdError {
    private final int errorCode;

    public AdError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
