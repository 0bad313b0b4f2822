/*
 * Holds app-level helpers for geometry and units, the app's storage folders, toasts and intents,
 * package and resource lookups, and device checks. The only shared state is the two folder-name
 * constants. createFolders builds FOLDER_NAME, with a TEMP_FOLDER_NAME subfolder, on external
 * storage. getSavePath, which SDUtils uses for its free-space check, returns that folder's path.
 * The package and resource lookups report failure as false, 0 or null rather than throwing.
 */
package com.jalralin.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import com.jalralin.instagramfit.data.Constants;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils {
    /**
     * App folder created directly under the external storage root.
     */
    public final static String FOLDER_NAME = "instafit";

    /**
     * Subfolder inside FOLDER_NAME. The leading dot marks it hidden by the usual Unix convention.
     */
    public final static String TEMP_FOLDER_NAME = ".temp";

    /**
     * Same computation as MathUtils.getAngle: counterclockwise degrees on a y-down screen. So
     * (1,-1) gives 45, (1,1) gives 315 and the origin gives 0.
     */
    public static float getAngle(PointF p) {
        PointF p0 = new PointF(0,0);
        float angle = 0;
        double OA2 = Math.pow((p0.y-p.y), 2);
        double OB2 = Math.pow((p.x-p0.x), 2);
        double OC2 = Math.pow((p.x-p0.x), 2) + Math.pow((p0.y-p.y), 2);

        if (p.x != 0 && p.y != 0) {
            double cosO = (OC2 + OB2 - OA2) / (2 * Math.sqrt(OC2) * Math.sqrt(OB2));
            double dAngle = Math.acos(cosO) * 180 / Math.PI;
            if (p.x > 0 && p.y > 0) {
                angle = 360 - (float) dAngle;
            }else if (p.x < 0 && p.y > 0) {
                angle = (float) (180.0 + dAngle);
            }else if (p.x < 0 && p.y < 0) {
                angle = (float) (180.0 - dAngle);
            }else if (p.x > 0 && p.y < 0){
                angle = (float) (dAngle);
            }
        } else {
            if (p.x > 0 && p.y == 0) {
                angle = 0;
            } else if (p.x < 0 && p.y == 0) {
                angle = 180;
            } else if (p.y > 0 && p.x == 0) {
                angle = 270;
            } else if (p.y < 0 && p.x == 0) {
                angle = 90;
            }
        }
        if ((int) angle >= 360) {
            angle = 0;
        }
        return angle;
    }

    public static int convertDpTopx(Context context, int dp){
        Resources r = context.getResources();
        // applyDimension multiplies dp by the display density, and the cast truncates. For
        // example, 3 dp at density 1.5 gives 4.5, returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()) ;
    }

    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    public static File createFolders() {
        File folder;
        folder = Environment.getExternalStorageDirectory();
        Log.d("Utils","Pictures folder: "+ folder.getAbsolutePath());
        folder = new File(folder,FOLDER_NAME);
        // The result of mkdirs is ignored. The exists check below decides whether the app folder
        // can be used.
        if(!folder.exists()){
            folder.mkdirs();
        }
        if(folder.exists()){
            // The temp folder is only attempted once the app folder exists, and its own creation
            // is not checked.
            File tempfolder = new File(folder,TEMP_FOLDER_NAME);
            if(!tempfolder.exists()){
                tempfolder.mkdirs();
            }
        }else{
            // If the app folder could not be created, the storage root itself is returned, so
            // callers save there instead.
            folder = Environment.getExternalStorageDirectory() ;
        }
        return folder;
    }


    public static String getSavePath() {
        return createFolders().getAbsolutePath();
    }


    /***
     * show toast
     * @param activity
     */
    public static void showToast(final Activity activity, final String toast){
        // runOnUiThread runs the toast at once on the UI thread and posts it from any other
        // thread, so this may be called from background work.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                 Toast.makeText(activity.getApplicationContext(), toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void UpdateMediaLibrary(
            final Context context,
            final String file_path) {
        try {
            final Uri uri = Uri.parse("file://" + file_path);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }


    /***
     * 大小写
     * @param textView
     */
    public static void upperTextView(TextView textView, Context context) {
        String text = textView.getText().toString();
        // Upper-casing follows the current configuration locale, which matters for languages with
        // special case rules such as the Turkish dotted i.
        textView.setText(text.toUpperCase(context.getResources().getConfiguration().locale));
    }


    public static boolean hasGmail(Context context) {
        // Checks the enabled state through isAppInstalled for a fixed package name.
        return isAppInstalled(context, "com.google.android.gm");
    }

    public static boolean isAppInstalled(Context context, String packageName ) {
        boolean isAppInstalled = false;
        if (context == null || packageName == null) {
            return isAppInstalled;
        }
        PackageManager packageManager = context.getPackageManager();
        try{
            // getApplicationEnabledSetting throws IllegalArgumentException for an unknown package,
            // which leaves the result false. A package that is installed but disabled also returns
            // false.
            int flag  = packageManager.getApplicationEnabledSetting(packageName);

            if(flag == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || flag == PackageManager.COMPONENT_ENABLED_STATE_ENABLED){
                isAppInstalled = true;
            }else{
                isAppInstalled = false;
            }

        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }catch (Throwable e){
            e.printStackTrace();
        }
        return isAppInstalled;
    }


    /***
     * 跳转到应用在Google Play的详情页, 依次尝试商店主界面、商店包和网页
     * @param context
     * @param packageName
     */
    public static void gotoAppInPlayStore(Context context, String packageName) {
        // Three attempts run in order. First the Play Store main activity by explicit class, then
        // any activity in the Play Store package for the market URI, then the web page in whatever
        // app handles https.
        String uri = "market://details?id=" + packageName;
        String httpURL = "https://play.google.com/store/apps/details?id="+packageName;
        boolean isMarketOk;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setClassName("com.android.vending",
                "com.google.android.finsky.activities.MainActivity");
        intent.setData(Uri.parse(uri));

        try {
            context.startActivity(intent);
            isMarketOk = true;
        }catch (ActivityNotFoundException e){
            isMarketOk = false;
            e.printStackTrace();
        }

        if (!isMarketOk){

            try{
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setPackage("com.android.vending");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(Uri.parse(uri));
                context.startActivity(i);
                isMarketOk = true;
            }catch(Exception e){
                e.printStackTrace();
                isMarketOk = false;
            }

            if(!isMarketOk){
                Uri uriMarket=Uri.parse(httpURL);
                Intent intentM = new Intent(Intent.ACTION_VIEW,uriMarket);
                intentM.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // This last attempt is not guarded. If no app handles the https URL,
                // ActivityNotFoundException reaches the caller.
                context.startActivity(intentM);
            }
        }

    }

    /**
     * 根据文件名获取drawable资源id
     */
    public static int getResourcesIdByFileName(Context context, String fileName) {
        // fileName is the entry name without extension. getIdentifier returns 0 when no drawable
        // has that name.
        return context.getResources().getIdentifier(
                fileName, "drawable",
                context.getPackageName());
    }

    public static String getResourcesFileNameById(Context context ,int resid) {
        String resourceName=null;
        try {
            // The result has the form package:type/entry, or is null when the id is unknown.
            resourceName = context.getResources().getResourceName(resid);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return resourceName;
    }


    /***
     * v1,v2,v3,v4,v5,v6,v7,v8,v9.toString()
     * @param value
     */
    public static float[] stringConvertFloatArray(String value) {
        float[] targetArrays = null;
        try {
            // Accepts Arrays.toString output such as "[1.0, 0.0, 2.5]". The value is split on
            // commas, brackets are stripped, and Float.valueOf trims the leading spaces. Any count
            // of values is accepted, not only nine.
            String[] tabOfFloatString = value.split(",");
            targetArrays = new float[tabOfFloatString.length];
            for (int i = 0 ; i < tabOfFloatString.length; i++) {
                String s = tabOfFloatString[i].replace("[", "");
                s = s.replace("]", "");
                targetArrays[i] = Float.valueOf(s);
            }
        }catch (Exception e){
            e.printStackTrace();
            // Null input, an empty string or any bad number falls back to the 3×3 identity matrix
            // in row order.
            targetArrays = new float[]{1,0,0,0,1,0,0,0,1};
        }
        return targetArrays;
    }

    /***
     * getResourcesUriById
     */
    public static Uri getResourcesUriById(Context context ,int resid) {
        Uri uri = null;
        final Resources resources = context.getResources();
        try{
            uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + resources.getResourcePackageName(resid)
                    + '/' + resources.getResourceTypeName(resid)
                    + '/' + resources.getResourceEntryName(resid));
        }catch (Resources.NotFoundException e){
            e.printStackTrace();
        }
        return uri;
    }

    /***
     * isTablet
     * @param context
     */
    public static boolean isTablet(Context context){
        // Masks out the screen-size bits of screenLayout. Large and xlarge layouts count as
        // tablets; normal and small do not.
        int mask = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return mask == Configuration.SCREENLAYOUT_SIZE_XLARGE || mask == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 不需要Admob广告设备
     */
    public static boolean isNoAdmob(){
        boolean isNoAdmob = false;
        for( String device_no_admob : Constants.NO_ADMOB_DEVICE_LIST){
            // Exact, case-sensitive match of the device model against each listed name. The loop
            // stops at the first match.
            if(Build.MODEL.equals(device_no_admob)){
                isNoAdmob = true;
                break;
            }
        }

        return isNoAdmob;
    }

    /***
     * 判断是否有facebook
     * @param context
     */
    public static boolean hasFacebook(Context context) {
        return isAppInstalled(context, "com.facebook.katana");
    }

}
