// Stand-in for the SafeDK ad monitoring SDK (an ad service, not rebuilt): writes its lines to the
// debug log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
