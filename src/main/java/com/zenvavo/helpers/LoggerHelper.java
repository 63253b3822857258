/*
 * Wraps Android's Log with a tag chosen from the caller argument, so callers can pass this, a
 * class or a literal tag; a null caller logs under ZenvaVo.
 */
package com.zenvavo.helpers;

import android.util.Log;

/**
 * Logs under a tag taken from the caller: a String is the tag, a Class gives its simple name, any
 * other object its class's simple name.
 */
public class LoggerHelper {

    private static String tag(Object source) {
        if (source instanceof String) {
            return (String) source;
        }
        if (source instanceof Class) {
            return ((Class<?>) source).getSimpleName();
        }
        return source == null ? "ZenvaVo" : source.getClass().getSimpleName();
    }

    public static void d(Object source, String message) {
        // Concatenating with an empty string turns a null message into the text null, since Log
        // rejects a null message.
        Log.d(tag(source), "" + message);
    }

    public static void w(Object source, String message) {
        Log.w(tag(source), "" + message);
    }

    public static void e(Object source, String message) {
        Log.e(tag(source), "" + message);
    }
}
