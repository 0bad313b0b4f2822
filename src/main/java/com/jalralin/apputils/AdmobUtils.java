/*
 * Holds two app-wide ad flags as public static fields: init fills AD_ERROR_ADMOB from
 * Utils.isNoAdmob and turns AD_ERROR on when that call throws, so screens can read both once init
 * has run.
 */
package com.jalralin.apputils;

import android.content.Context;

import com.jalralin.utils.Utils;

/**
 * Ad state for the whole app, set once in MainApplication.onCreate and read by the screens
 * before they build a banner.
 */
public class AdmobUtils {
    /**
     * True when ads could not be set up at all; screens then hide their ad area.
     */
    public static boolean AD_ERROR = false;
    /**
     * True when AdMob is off for this device model (Constants.NO_ADMOB_DEVICE_LIST).
     */
    public static boolean AD_ERROR_ADMOB = false;

    private static final AdmobUtils instance = new AdmobUtils();

    public static AdmobUtils getInstance() {
        return instance;
    }

    public void init(Context context) {
        try {
            // When this call throws, AD_ERROR_ADMOB keeps whatever value it had before.
            AD_ERROR_ADMOB = Utils.isNoAdmob();
        } catch (Exception e) {
            e.printStackTrace();
            AD_ERROR = true;
        }
    }
}
