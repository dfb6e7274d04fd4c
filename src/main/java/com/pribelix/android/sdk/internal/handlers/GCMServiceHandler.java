/*
 * Turns an incoming push intent into a message by passing its whole extras bundle to a
 * MessageBuilder. The builder is made from the shared settings and HTTP client instances for the
 * context.
 */
package com.pribelix.android.sdk.internal.handlers;

import android.content.Context;
import android.content.Intent;

import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.notification.MessageBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;

public class GCMServiceHandler implements ServiceHandler {
    static final Integer pCodeLength = 5;

    @Override
    public void handleIntent(Context context, Intent intent) {
        MessageBuilder messageBuilder = new MessageBuilder(Settings.getInstance(context), HttpClient.getInstance(context));
        messageBuilder.buildMessage(intent.getExtras());
    }
}
