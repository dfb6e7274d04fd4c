/*
 * Adds nothing to ServiceReceiver, so it forwards broadcasts to OLService in exactly the same way.
 */
package com.pribelix.android.sdk;

public class PushReceiver extends ServiceReceiver {
}
