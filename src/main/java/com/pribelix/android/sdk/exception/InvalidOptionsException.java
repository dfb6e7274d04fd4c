/*
 * Library exception used when the supplied options are rejected.
 */
package com.pribelix.android.sdk.exception;

public class InvalidOptionsException extends LibraryException {
    public InvalidOptionsException(String detailMessage)
    {
        super(detailMessage);
    }
}
