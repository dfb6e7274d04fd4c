/*
 * Static helpers for the SDK's Android plumbing. Most of them first get the Application from
 * whatever Context is passed, then use its PackageManager to read the manifest: the app icon, a
 * launcher activity, and whether a given receiver or service class is declared. The alarm helpers
 * build a broadcast PendingIntent through the createPendingIntent overloads, which all end in the
 * five-argument version, and pass it to AlarmManager to schedule or cancel a delivery.
 * collectionContains is a membership test based on a comparator.
 */
package com.pribelix.android.sdk.internal;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.SystemClock;

import com.pribelix.android.sdk.internal.log.Logger;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class Utils {

    /**
     * Returns the icon resource id from the manifest's application entry. The cast assumes the
     * application context is an Application.
     */
    public static int getApplicationIcon(Context context) {
        final Application application;
        if(context instanceof Application) {
            application = (Application)context;
        } else {
            application = (Application)context.getApplicationContext();
        }

        return application.getApplicationInfo().icon;
    }

    /**
     * Finds the receivers that match an intent with just this action and this one category.
     * Returns true as soon as one of them has a task affinity equal to this package's name; an
     * empty result gives false.
     */
    public static boolean checkForReceiver(Context context, String action, String category) throws PackageManager.NameNotFoundException{
        final Application application;
        if(context instanceof Application) {
            application = (Application)context;
        } else {
            application = (Application)context.getApplicationContext();
        }

        PackageManager pm = application.getPackageManager();
        String packageName = application.getPackageName();

        Intent dummyIntent = new Intent();

        dummyIntent.setAction(action);
        dummyIntent.addCategory(category);

        List<ResolveInfo> items = pm.queryBroadcastReceivers(dummyIntent, PackageManager.GET_RESOLVED_FILTER);

        for(ResolveInfo info : items) {
            if(info.activityInfo != null && info.activityInfo.taskAffinity != null && info.activityInfo.taskAffinity.equals(packageName)) {
                return true;
            }
        }

        return false;
    }
    /**
     * Returns the class name of the first MAIN/LAUNCHER activity whose task affinity equals the
     * package name, or null if none matches.
     */
    public static String getDefaultActivity(Context context) throws PackageManager.NameNotFoundException {
        final Application application;
        if(context instanceof Application) {
            application = (Application)context;
        } else {
            application = (Application)context.getApplicationContext();
        }

        PackageManager pm = application.getPackageManager();
        String packageName = application.getPackageName();

        Intent dummyIntent = new Intent();

        dummyIntent.setAction(Intent.ACTION_MAIN);
        dummyIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> items = pm.queryIntentActivities(dummyIntent, PackageManager.GET_RESOLVED_FILTER);

        for(ResolveInfo info : items) {
            if(info.activityInfo != null && info.activityInfo.taskAffinity != null && info.activityInfo.taskAffinity.equals(packageName)) {
                return info.activityInfo.name;
            }
        }

        return null;
    }

    /**
     * Reads this package's declared receivers. Returns false when none are declared at all, and
     * true only for an entry whose name is exactly receiverClass.getName(), so nested classes must
     * match the Outer$Inner form.
     */
    public static boolean validateReceiverInManifest(Context context, Class<? extends BroadcastReceiver> receiverClass) throws PackageManager.NameNotFoundException {
        final Application application;
        if(context instanceof Application) {
            application = (Application)context;
        } else {
            application = (Application)context.getApplicationContext();
        }

        PackageManager pm = application.getPackageManager();
        String packageName = application.getPackageName();

        // Can throw NameNotFoundException, which is passed on to the caller.
        PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);

        ActivityInfo[] receivers = packageInfo.receivers;

        if(receivers == null) {
            Logger.d("No receivers found in Manifest");
            return false;
        }


        String receiverClassName = receiverClass.getName();

        for(ActivityInfo activityInfo : receivers) {
            if(activityInfo.name.equals(receiverClassName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same check as validateReceiverInManifest, but over declared services: false when none are
     * declared, and an exact match on serviceClass.getName() otherwise.
     */
    public static boolean validateServiceInManifest(Context context, Class<? extends Service> serviceClass) throws PackageManager.NameNotFoundException {
        final Application application;
        if(context instanceof Application) {
            application = (Application)context;
        } else {
            application = (Application)context.getApplicationContext();
        }

        PackageManager pm = application.getPackageManager();
        String packageName = application.getPackageName();

        PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SERVICES);

        ServiceInfo[] services = packageInfo.services;

        if(services == null) {
            Logger.d("No services found in Manifest");
            return false;
        }


        String serviceClassName = serviceClass.getName();

        for(ServiceInfo serviceInfo : services) {
            if(serviceInfo.name.equals(serviceClassName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The first delivery comes millisInFuture after now, measured on the since-boot clock that
     * wakes the device, and it then repeats at that same interval. For example, 60000 fires at
     * about 60 s, 120 s, and so on.
     */
    public static void delayRepeatingExecution(Context context, String action, Class<?> receiverClass, long millisInFuture, Bundle data) {
        PendingIntent pi = Utils.createPendingIntent(context, action, receiverClass, data);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millisInFuture, millisInFuture, pi);
    }

    /**
     * One-shot version of delayRepeatingExecution. Each call builds a fresh PendingIntent with
     * FLAG_CANCEL_CURRENT, so an earlier one for the same action and class is cancelled and only
     * the newest can fire.
     */
    public static void delayExecution(Context context, String action, Class<?> receiverClass, long millisInFuture, Bundle data) {
        PendingIntent pi = Utils.createPendingIntent(context, action, receiverClass, data);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millisInFuture, pi);
    }

    public static PendingIntent createPendingIntent(Context context, Class<?> receiverClass) {
        return Utils.createPendingIntent(context, null, receiverClass);
    }

    public static PendingIntent createPendingIntent(Context context, String action, Class<?> receiverClass) {
        return Utils.createPendingIntent(context, action, receiverClass, null);
    }

    public static PendingIntent createPendingIntent(Context context, String action, Class<?> receiverClass, Bundle data) {
        return Utils.createPendingIntent(context, action, receiverClass, data, null);
    }

    /**
     * Null action, category or data are simply left off the intent. Request code 0 is always used,
     * so intents that differ only in their extras count as the same PendingIntent.
     */
    public static PendingIntent createPendingIntent(Context context, String action, Class<?> receiverClass, Bundle data, String category) {
        Intent intent = new Intent(context, receiverClass);

        if(category != null) {
            intent.addCategory(category);
        }

        if(data != null) {
            intent.putExtras(data);
        }

        if(action != null) {
            intent.setAction(action);
        }

        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent, so the new extras
        // always replace the old ones.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Rebuilds a matching PendingIntent with no extras or category and cancels both it and any
     * alarms that use it. Extras play no part in matching, but a category does, so alarms
     * scheduled with a category are not matched here.
     */
    public static void unregisterDelayedExecution(Context context, String action, Class<?> receiverClass) {
        PendingIntent pi = Utils.createPendingIntent(context, action, receiverClass);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        pi.cancel();
        am.cancel(pi);
    }

    /**
     * Linear scan that returns true at the first element the comparator reports as equal, passing
     * the element first and item second. An empty collection gives false.
     */
    public static boolean collectionContains(final Collection<?> collection, final Object item, final Comparator comparator)
    {
        for (final Object itemToCompare : collection)
        {
            if (comparator.compare(itemToCompare, item) == 0)
                return true;
        }

        return false;
    }
}
