/*
 * Thin wrappers over android.util.Log that prefix every tag with WeatherPLT_. Methods whose names
 * end in h log only when the build type is not "user", which is decided once when the class loads.
 * The plain v, i, w, d and e methods always log.
 */
package com.lge.sizechangable.weather.platform.util;

import android.os.Build;
import android.util.Log;

public class WLog {

    /**
     * Set once in the static block from Build.TYPE. Any type other than user, such as userdebug or
     * eng, counts as debuggable.
     */
    private static final boolean sIsDebuggable;
    /**
     * Prepended to each caller tag, so the tag Alarm becomes WeatherPLT_Alarm.
     */
    private static final String TAG = "WeatherPLT_";

    static {
        sIsDebuggable = !Build.TYPE.equals("user") ? true : false;
    }

    /**
     * Debug-only variant: each h method drops its message on user builds, so nothing it logs shows
     * up in production output.
     */
    public static void vh(String tag, String message) {
        if (sIsDebuggable) {
            Log.v(TAG + tag, message);
        }
    }

    public static void vh(String tag, String message, Exception exception) {
        if (sIsDebuggable) {
            Log.v(TAG + tag, message, exception);
        }
    }

    public static void ih(String tag, String message) {
        if (sIsDebuggable) {
            Log.i(TAG + tag, message);
        }
    }

    public static void ih(String tag, String message, Exception exception) {
        if (sIsDebuggable) {
            Log.i(TAG + tag, message, exception);
        }
    }

    public static void wh(String tag, String message) {
        if (sIsDebuggable) {
            Log.w(TAG + tag, message);
        }
    }

    public static void wh(String tag, Exception exception) {
        if (sIsDebuggable) {
            Log.w(TAG + tag, exception);
        }
    }

    public static void wh(String tag, String message, Exception exception) {
        if (sIsDebuggable) {
            Log.w(TAG + tag, message, exception);
        }
    }

    /**
     * The Throwable overload lets errors as well as exceptions be logged. When the argument is
     * statically an Exception, Java picks the Exception overload above instead.
     */
    public static void wh(String tag, String message, Throwable throwable) {
        if (sIsDebuggable) {
            Log.w(TAG + tag, message, throwable);
        }
    }

    public static void wh(String tag, Throwable throwable) {
        if (sIsDebuggable) {
            Log.w(TAG + tag, throwable);
        }
    }

    public static void dh(String tag, String message) {
        if (sIsDebuggable) {
            Log.d(TAG + tag, message);
        }
    }

    public static void dh(String tag, String message, Exception exception) {
        if (sIsDebuggable) {
            Log.d(TAG + tag, message, exception);
        }
    }

    public static void eh(String tag, String message, Exception exception) {
        if (sIsDebuggable) {
            Log.e(TAG + tag, message, exception);
        }
    }

    public static void eh(String tag, String message) {
        if (sIsDebuggable) {
            Log.e(TAG + tag, message);
        }
    }

    public static void eh(String tag, String message, Throwable throwable) {
        if (sIsDebuggable) {
            Log.e(TAG + tag, message, throwable);
        }
    }

    /**
     * Unconditional variant: these log on every build type, including user builds, so sensitive
     * details should go through the h methods instead.
     */
    public static void v(String tag, String message) {
        Log.v(TAG + tag, message);
    }

    public static void v(String tag, String message, Exception exception) {
        Log.v(TAG + tag, message, exception);
    }

    public static void i(String tag, String message) {
        Log.i(TAG + tag, message);
    }

    public static void i(String tag, String message, Exception exception) {
        Log.i(TAG + tag, message, exception);
    }

    public static void w(String tag, String message) {
        Log.w(TAG + tag, message);
    }

    public static void w(String tag, Exception exception) {
        Log.w(TAG + tag, exception);
    }

    public static void w(String tag, String message, Exception exception) {
        Log.w(TAG + tag, message, exception);
    }

    public static void w(String tag, String message, Throwable throwable) {
        Log.w(TAG + tag, message, throwable);
    }

    public static void w(String tag, Throwable throwable) {
        Log.w(TAG + tag, throwable);
    }

    public static void d(String tag, String message) {
        Log.d(TAG + tag, message);
    }

    public static void d(String tag, String message, Exception exception) {
        Log.d(TAG + tag, message, exception);
    }

    public static void e(String tag, String message, Exception exception) {
        Log.e(TAG + tag, message, exception);
    }

    public static void e(String tag, String message) {
        Log.e(TAG + tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(TAG + tag, message, throwable);
    }
}
