/*
 * Writes info-level logs tagged with the calling class, method and line, and can be switched off
 * globally through logEnabled.
 */
package com.meltatec.NSSA.utlis;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

public class LogUtils {
    public static boolean logEnabled = true;
    public static String tagPrefix = "新联会";

    @SuppressLint({"DefaultLocale"})
    public static String getCallerTag() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        // Frame 0 is this method and frame 1 is logInfo, so frame 2 is logInfo's caller. Calling
        // getCallerTag directly therefore tags the caller's caller.
        StackTraceElement stackTraceElement = stackTrace[2];
        // Produces a tag such as "HomeActivity.onCreate(L:42)", with tagPrefix and a colon in
        // front when the prefix is not empty.
        String format = String.format("%s.%s(L:%d)", stackTrace[2].getClassName().substring(stackTraceElement.getClassName().lastIndexOf(".") + 1), stackTraceElement.getMethodName(), Integer.valueOf(stackTraceElement.getLineNumber()));
        if (!TextUtils.isEmpty(tagPrefix)) {
            return tagPrefix + ":" + format;
        }
        return format;
    }

    public static void logInfo(String str) {
        if (!logEnabled) {
            return;
        }
        Log.i(getCallerTag(), str);
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }
}
