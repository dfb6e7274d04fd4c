/*
 * Sends each log call to every registered CommonLogger under one shared tag, gated by a public
 * static flag per level. The list starts with an AndroidLogger added in the static initializer,
 * and registerLogger adds more by reflection.
 */
package com.pribelix.android.sdk.internal.log;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Simple wrapper for the common Android Log calls
 */
public class Logger {

    private static final String TAG = "PribeLix-SDK"; //a common TAG to be used when logging

    /**
     * Logging flags. All flags set to true by default.
     */
    public static boolean errorLogEnabled = true;
    public static boolean infoLogEnabled = true;
    public static boolean debugLogEnabled = true;
    public static boolean warningLogEnabled = true;
    public static boolean verboseLogEnabled = true;

    private static List<CommonLogger> loggers = new ArrayList<CommonLogger>();

    static {
        registerLogger(AndroidLogger.class);
    }

    /**
     * Only interfaces the class declares itself are checked, so a class that gets CommonLogger
     * only through a superclass is rejected. It also throws if a registered logger's class is the
     * same class or a supertype of it. The class needs an accessible no-argument constructor; if
     * creating it fails, the stack trace is printed and nothing is added.
     */
    public static void registerLogger(Class loggerClass) {
        boolean isCommonLogger = false;

        for(Class loggerInterface : loggerClass.getInterfaces()) {
            if(loggerInterface.getName().equals(CommonLogger.class.getName())) {
                isCommonLogger = true;
            }
        }

        if(isCommonLogger == false) {
            throw new RuntimeException("Can only register loggers implementing CommonLogger interface");
        }

        for(CommonLogger logger : loggers) {
            if(logger.getClass().isAssignableFrom(loggerClass)) {
                throw new RuntimeException("Logger already registered.");
            }
        }

        try {
            loggers.add((CommonLogger) loggerClass.newInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each level method checks its flag once, then calls every logger in registration order.
     */
    public static void e(String log) {
        if (errorLogEnabled) {
            for(CommonLogger logger : loggers) {
                logger.error(TAG, log);
            }
        }
    }

    public static void e(String log, Throwable tr) {
        if (errorLogEnabled) {
            for(CommonLogger logger : loggers) {
                logger.error(TAG, log, tr);
            }
        }
    }

    public static void i(String log) {
        if (infoLogEnabled) {
            for(CommonLogger logger : loggers) {
                logger.info(TAG, log);
            }
        }
    }

    public static void d(String log) {
        if (debugLogEnabled) {
            for(CommonLogger logger : loggers) {
                logger.debug(TAG, log);
            }
        }
    }

    public static void w(String log) {
        if (warningLogEnabled) {
            for(CommonLogger logger : loggers) {
                logger.warning(TAG, log);
            }
        }
    }

    public static void v(String log) {
        if (verboseLogEnabled) {
            for(CommonLogger logger : loggers) {
                logger.verbose(TAG, log);
            }
        }
    }
}
