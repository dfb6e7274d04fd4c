/*
 * Unchecked base exception for the SDK that logs itself as soon as it is created.
 */
package com.pribelix.android.sdk.exception;

import com.pribelix.android.sdk.internal.log.Logger;

public class LibraryException extends RuntimeException {
    public LibraryException(String detailMessage) {
        super(detailMessage);

        // Logged with itself as the cause at construction, so an instance is logged even if it is
        // never thrown.
        Logger.e(detailMessage, this);
    }
}
