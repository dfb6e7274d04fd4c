/*
 * Severity levels attached to log entries, from error to verbose.
 */
package com.pribelix.android.sdk.internal.log;

public enum LogLevel {
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    VERBOSE
}
