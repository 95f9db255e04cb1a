/*
 * Tracks whether any activity of the app is in front through one static flag, flipped by lifecycle
 * callbacks registered when the process starts.
 */
package com.veldenex.ludo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application. disabled is true while no activity of the game is in front, so pushes become
 * notifications instead of going to the game.
 */
public class LudoApplication extends Application {
    public static boolean disabled;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Any activity's resume clears the flag, so it follows the last transition across
                // all activities, not AndroidLauncher alone.
                disabled = false;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // When one activity gives way to another, the flag is briefly true between the
                // first one's pause and the second one's resume.
                disabled = true;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
