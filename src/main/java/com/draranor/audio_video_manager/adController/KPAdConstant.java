/*
 * Defines ad-network codes, ad-type ids, preference key names and fallback values. Each integer
 * type id maps two ways: through getDefaults to a placeholder unit id, and through getKey to a key
 * string built from a network prefix and an ad-type suffix. The priority, native-ad and upload
 * constants sit alongside, each with its default value.
 */
package com.draranor.audio_video_manager.adController;

import java.util.HashMap;

public class KPAdConstant {

    // ad provider types
    public final static int ADMOB = 11;
    /**
     * Network codes passed to getKey(int, String); any value other than ADMOB (11) selects the fan
     * prefix.
     */
    public final static int FAN = 22;
    public final static String app_id_key = "app_id";
    /**
     * Type ids in the 11x range belong to FAN and those in the 22x range to ADMOB; each is a key
     * in both getDefaults and getKey(int).
     */
    public final static int FAN_APP_ID = 111;
    public final static String banner_id_key = "banner_id";
    public final static int FAN_BANNER_ID = 112;
    public final static String interstitial_id_key = "interstitial_id";
    public final static int FAN_INTERSTITIAL_ID = 113;
    public final static String native_id_key = "native_id";
    public final static int FAN_NATIVE_ID = 114;
    public final static String rewarded_id_key = "rewarded_video_id";
    public final static int FAN_REWARDED_ID = 115;
    public final static String native_banner_id_key = "native_banner_id";
    public final static int FAN_NATIVE_BANNER_ID = 116;
    public final static int ADMOB_APP_ID = 222;
    public final static int ADMOB_BANNER_ID = 223;
    public final static int ADMOB_INTERSTITIAL_ID = 224;
    public final static int ADMOB_REWARDED_ID = 225;
    public final static String large_banner_id_key = "large_banner_id";
    public final static int ADMOB_LARGE_BANNER_ID = 226;

    private static boolean PRIORITY_ADMOB_FIRST = true;
    /**
     * true means AdMob is preferred; PRIORITY_FAN_FIRST is its negation, worked out once when the
     * class loads.
     */
    public static final boolean DEFAULT_AD_PRIORITY = PRIORITY_ADMOB_FIRST;
    private static boolean PRIORITY_FAN_FIRST = !PRIORITY_ADMOB_FIRST;
    public static String adPriorityKey = "aTrm_ad_priority_google_first";

    public static final String show_native_ad_key = "show_native_ad";
    public static boolean DEFAULT_CAN_SHOW_NATIVE_AD = false;

    public static String uploadFlagKey = "upload_errored_file";
    public static String maxUploadLimitKey = "max_upload_limit_in_byte";
    public static String maxFileUploadCount = "max_upload_file";

    public static final boolean DEFAULT_UPLOAD_FLAG = false;
    /**
     * Size in bytes: 15000000, about 15 MB.
     */
    public static final long DEFAULT_UPLOAD_LIMIT = 15000000L;
    public static final int DEFAULT_MAX_FILE_UPLOAD_COUNT = 1;


    /**
     * Built lazily by getDefaults and shared by every caller from then on.
     */
    private static HashMap<Integer, String> defaults;


    public static String getDefaultValue(int typeID) {
        // HashMap.get returns null for an id that has no default, such as an unknown number.
        return getDefaults().get(typeID);
    }

    /**
     * The map is built on the first call and then reused; the same map object is returned, so a
     * caller's changes show up in later lookups.
     */
    public static HashMap<Integer, String> getDefaults() {
        if (defaults != null) {
            return defaults;
        } else {
            defaults = new HashMap<>();

            defaults.put(FAN_APP_ID, "YOUR_FAN_APP_ID");
            defaults.put(FAN_BANNER_ID, "YOUR_FAN_BANNER_PLACEMENT_ID");
            defaults.put(FAN_INTERSTITIAL_ID, "YOUR_FAN_INTERSTITIAL_PLACEMENT_ID");
            defaults.put(FAN_NATIVE_ID, "YOUR_FAN_NATIVE_PLACEMENT_ID");
            defaults.put(FAN_REWARDED_ID, "VID_HD_16_9_46S_APP_INSTALL#YOUR_PLACEMENT_ID");
            defaults.put(FAN_NATIVE_BANNER_ID, "YOUR_FAN_NATIVE_BANNER_PLACEMENT_ID");

            defaults.put(ADMOB_APP_ID, "YOUR_ADMOB_APP_ID");
            defaults.put(ADMOB_BANNER_ID, "YOUR_ADMOB_BANNER_UNIT_ID");
            defaults.put(ADMOB_INTERSTITIAL_ID, "YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
            defaults.put(ADMOB_LARGE_BANNER_ID, "YOUR_ADMOB_LARGE_BANNER_UNIT_ID");
            defaults.put(ADMOB_REWARDED_ID, "YOUR_ADMOB_REWARDED_UNIT_ID");


            return defaults;
        }
    }

    /**
     * Example: FAN_BANNER_ID (112) sets type "banner_id" and network FAN, giving
     * "aTrm_fan_banner_id"; ADMOB_LARGE_BANNER_ID gives "aTrm_admob_large_banner_id". An unknown
     * id returns "" with no prefix.
     */
    public static String getKey(int typeID) {
        String type;
        int network;

        switch (typeID) {
            case FAN_APP_ID:
                type = app_id_key;
                network = FAN;
                break;
            case FAN_BANNER_ID:
                type = banner_id_key;
                network = FAN;
                break;
            case FAN_INTERSTITIAL_ID:
                type = interstitial_id_key;
                network = FAN;
                break;
            case FAN_NATIVE_ID:
                type = native_id_key;
                network = FAN;
                break;
            case FAN_REWARDED_ID:
                type = rewarded_id_key;
                network = FAN;
                break;
            case FAN_NATIVE_BANNER_ID:
                type = native_banner_id_key;
                network = FAN;
                break;

            // App, banner, interstitial and rewarded ids use the same suffix on both networks, so
            // only the prefix tells them apart.
            case ADMOB_APP_ID:
                type = app_id_key;
                network = ADMOB;
                break;
            case ADMOB_BANNER_ID:
                type = banner_id_key;
                network = ADMOB;
                break;
            case ADMOB_INTERSTITIAL_ID:
                type = interstitial_id_key;
                network = ADMOB;
                break;
            case ADMOB_LARGE_BANNER_ID:
                type = large_banner_id_key;
                network = ADMOB;
                break;
            case ADMOB_REWARDED_ID:
                type = rewarded_id_key;
                network = ADMOB;
                break;

            default:
                return "";
        }
        return getKey(network, type);
    }

    public static String getKey(int adNetwork, String adTypeKey) {
        // Example: getKey(ADMOB, "native_id") gives "aTrm_admob_native_id", while getKey(5, "x")
        // gives "aTrm_fan_x".
        return (adNetwork == ADMOB ? "aTrm_admob" : "aTrm_fan") + "_" + adTypeKey;

    }
}
