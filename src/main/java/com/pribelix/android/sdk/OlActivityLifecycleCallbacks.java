package com.pribelix.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by init unless auto activity tracking is disabled: every resumed and paused activity
 * is handed to the library's session service, which starts and ends sessions from them.
 */
class OlActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityResumed(Activity activity) {
        // The instance is looked up on every call rather than kept by the callbacks.
        OlAndroidLibrary.getInstance(activity).getSessionService().registerResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        OlAndroidLibrary.getInstance(activity).getSessionService().registerPause(activity);
    }

    /**
     * Only resume and pause feed the session service, so the other callbacks do nothing.
     */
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
}
