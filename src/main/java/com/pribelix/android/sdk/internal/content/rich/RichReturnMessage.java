package com.pribelix.android.sdk.internal.content.rich;

import com.pribelix.android.sdk.rich.RichMessage;

/**
 * Callback for downloading one rich message; called on the main thread.
 */
public abstract class RichReturnMessage {

    public abstract void onSuccess(RichMessage message);

    /**
     * Takes no arguments, so a failure carries no reason.
     */
    public abstract void onFail();
}
