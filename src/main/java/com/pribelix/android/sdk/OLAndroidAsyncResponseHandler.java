package com.pribelix.android.sdk;

/**
 * Callback base class: both onSuccess overloads do nothing, so a subclass overrides only the one
 * its call delivers.
 */
public class OLAndroidAsyncResponseHandler {
    
    /**
     * Fired when the operation completed with a tag value.
     * @param value  the tag value.
     */
    public void onSuccess(String value) {
        // Do nothing
    }

    public void onSuccess(OLSplitTestReturnObject returnObject) {

    }
}
