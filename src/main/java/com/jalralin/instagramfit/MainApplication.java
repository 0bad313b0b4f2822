/*
 * Initializes AdmobUtils when the process starts and stores the application context in a static
 * field for code that has no Context. getAppContext returns null until onCreate has run.
 */
package com.jalralin.instagramfit;

import android.app.Application;
import android.content.Context;

import com.jalralin.apputils.AdmobUtils;

public class MainApplication extends Application{
    
    private static Context mContext;
    @Override
    public void onCreate() {
        super.onCreate();

        AdmobUtils.getInstance().init(getApplicationContext());

        // 保存应用级context，供全局获取
        mContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return MainApplication.mContext;
    }

}
