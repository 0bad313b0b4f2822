/*
 * Wraps the application context and adds FLAG_ACTIVITY_NEW_TASK to each intent before starting it,
 * since Android requires that flag when an activity is started from a non-activity context.
 */
package com.jalralin.instagramfit.advertisement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

@SuppressLint("NewApi")
public class NewTaskApplicationContext extends ContextWrapper {

    public NewTaskApplicationContext(Context base) {
        // Always wraps the application context, even when given an activity.
        super(base.getApplicationContext());
    }

    /**
     * Null intents are ignored; the flag is added only when missing.
     */
    private static void addNewTaskFlag(Intent intent) {
        if (intent == null)
            return;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static void addNewTaskFlag(Intent[] intents) {
        if (intents != null) {
            for (Intent intent : intents) {
                addNewTaskFlag(intent);
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        addNewTaskFlag(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        addNewTaskFlag(intent);
        // Below the checked API level the call is skipped and nothing starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            super.startActivity(intent, options);
    }

    @Override
    public void startActivities(Intent[] intents) {
        addNewTaskFlag(intents);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            super.startActivities(intents);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        addNewTaskFlag(intents);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            super.startActivities(intents, options);
    }
}
