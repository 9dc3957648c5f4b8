// Stand-in for the SafeDK ad monitoring SDK (an ad service, not rebuilt): its start-up hook does
// nothing.
package com.safedk.android.internal;

import android.app.Application;

public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
    }
}
