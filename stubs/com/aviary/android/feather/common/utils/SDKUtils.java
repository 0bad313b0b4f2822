// Stand-in for the Aviary editor SDK (no registry serves it): reads the editor's licence key.
package com.aviary.android.feather.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class SDKUtils {

    private static final String API_KEY = "com.aviary.android.feather.v1.API_KEY";

    private SDKUtils() {
    }

    /**
     * The application meta-data com.aviary.android.feather.v1.API_KEY, or null when the manifest
     * has none.
     */
    public static String getApiKey(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(API_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
