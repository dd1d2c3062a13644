package com.application.core;

import android.app.Application;

/**
 * The application: answers, from bool resources, what the device and this build allow.
 */
public class MainApplication extends Application {
    private static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static boolean isTablet() {
        return instance.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean canRotate() {
        return instance.getResources().getBoolean(R.bool.canRotate);
    }

    public static boolean hasTutorial() {
        return instance.getResources().getBoolean(R.bool.hasTutorial);
    }
}
