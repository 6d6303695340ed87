package com.draranor.audio_video_manager.inAppPurchase;

/**
 * Where the last product list came from.
 */
public enum ProductQueryResponse {
    NOT_FETCHED,
    FETCHED_FROM_SERVER,
    FETCHED_FROM_LOCAL,
    NO_INTERNET_CONNECTION
}
