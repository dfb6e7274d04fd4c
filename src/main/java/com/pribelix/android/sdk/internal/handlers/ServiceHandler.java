package com.pribelix.android.sdk.internal.handlers;

import android.content.Context;
import android.content.Intent;

/**
 * Implemented by classes that handle an intent passed on to a service.
 */
public interface ServiceHandler {
    /**
     * Called with the service's context and the intent the service received.
     */
    public void handleIntent(Context context, Intent intent);
}
