package com.ralbelor.model;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Holds the current home activity so that screens started from elsewhere can reach it. The
 * activity is kept through a weak reference so that it is not leaked after it is destroyed.
 */
public class CommonModelClass {
    private static CommonModelClass singletonObject;

    private WeakReference<Activity> baseActivity;

    private CommonModelClass() {
    }

    public static synchronized CommonModelClass getSingletonObject() {
        if (singletonObject == null) {
            singletonObject = new CommonModelClass();
        }
        return singletonObject;
    }

    public Activity getbaseActivity() {
        return baseActivity != null ? baseActivity.get() : null;
    }

    public void setbaseActivity(Activity activity) {
        this.baseActivity = new WeakReference<>(activity);
    }
}
