package com.cyvirex.promolab;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class KPCrossUtils {

    private static final String BANNER_SLOT_COUNT_KEY = "kp_cross_banner_slot_count";

    /**
     * Counts the banner slots it is asked about; every ItemList.CROSS_PROMO_FREQ-th slot goes to
     * the cross promotion, as long as a sibling app is left to promote.
     */
    public static boolean canShowCrossPromo(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int slotCount = pref.getInt(BANNER_SLOT_COUNT_KEY, 0) + 1;
        pref.edit().putInt(BANNER_SLOT_COUNT_KEY, slotCount).commit();
        return slotCount % ItemList.CROSS_PROMO_FREQ == 0 && !ItemList.getProducts(context).isEmpty();
    }

    /**
     * Package names of the installed apps; system apps only when withSystemApps is true.
     */
    public static List<String> getPkgAppsList(Context context, boolean withSystemApps) {
        List<String> pkgAppsList = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if (withSystemApps || (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                pkgAppsList.add(info.packageName);
            }
        }
        return pkgAppsList;
    }

    /**
     * The id of the drawable with this name; throws when there is none.
     */
    public static int getDrawableFor(String name) throws NoSuchFieldException, IllegalAccessException {
        return R.drawable.class.getField(name).getInt(null);
    }

    /**
     * The rating an item value gives, such as "4.5"; throws when the value holds none.
     */
    public static float getRatingFor(String itemvalue) {
        return Float.parseFloat(itemvalue);
    }

    public static void openLink(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
    }
}
