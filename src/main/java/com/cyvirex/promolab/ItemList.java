/*
 * Builds the list of cross-promotion entries for three fixed apps. Each app is identified by its
 * package-name constant and is listed only when that package is missing from the list that
 * KPCrossUtils.getPkgAppsList returns for the given context. Each entry comes from a private
 * factory that fills a new KPPromoItem with fixed text, an icon name and a market link built from
 * the package constant.
 */
package com.cyvirex.promolab;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ItemList {

    public static int LOCAL_PROMO_COUNT = 2;
    public static int CROSS_PROMO_FREQ = 20;
    public static String OCR = "com.draranor.image_to_text_OCR_scanner";
    public static String TRANSLATOR = "com.draranor.language_translator_voice_text";
    public static String BACK_CHANGER = "com.draranor.auto_blur_background_changer";

    /**
     * Each call builds a fresh item; the several null constructor slots are left empty, and the
     * adapter guards every field it reads, so a null there doesn't stop a row from binding.
     */
    private static KPPromoItem getOCRInfo() {
        return new KPPromoItem(
                "OCR Image to Text | image to PDF converter editor",
                null,
                "market://details?id=" + OCR,
                "ocr_icon",
                null,
                "26K+ Downloads",
                "Free Multi Language OCR text scanner. Extract text from image, Convert to PDF",
                null,
                null
        );
    }

    private static KPPromoItem getTranslatorInfo() {
        return new KPPromoItem(
                "Translate Language Learn | Translator Voice Text",
                null,
                "market://details?id=" + TRANSLATOR,
                "translator_icon",
                null,
                "100+ Downloads",
                "Translate All English to Spanish,French,Italian,Chinese,Hindi,Bengali,Arabic",
                null,
                null
        );
    }

    private static KPPromoItem getBackgroundChangerInfo() {
        return new KPPromoItem(
                "Background Changer, Eraser and DSLR Blur for Photo",
                null,
                "market://details?id=" + BACK_CHANGER,
                "background_blur_icon",
                null,
                "3K+ Downloads",
                "Focus camera by blurring image, Remove background and Change background of photo",
                null,
                null
        );
    }

    /**
     * Checks the three packages in a fixed order: translator, OCR, then background changer,
     * fetching the package list anew for each check. Example: if only the TRANSLATOR package is in
     * that list, the result holds the OCR and background changer items in that order; if all three
     * are present, the list is empty, never null.
     */
    public static List<KPPromoItem> getProducts(Context context) {
        List<KPPromoItem> itemList = new ArrayList<>();

        if(!KPCrossUtils.getPkgAppsList(context, false).contains(TRANSLATOR))
            itemList.add(getTranslatorInfo());

        if(!KPCrossUtils.getPkgAppsList(context, false).contains(OCR))
            itemList.add(getOCRInfo());

        if(!KPCrossUtils.getPkgAppsList(context, false).contains(BACK_CHANGER))
            itemList.add(getBackgroundChangerInfo());

        return itemList;
    }
}
