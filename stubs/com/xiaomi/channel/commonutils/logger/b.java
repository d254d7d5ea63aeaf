// Stand-in for the Xiaomi push SDK's logger (com.xiaomi.mipush, not served here; the SDK ships it
// with obfuscated names): a(Throwable) logs the throwable.
package com.xiaomi.channel.commonutils.logger;

import android.util.Log;

public class b {
    public static void a(Throwable throwable) {
        Log.e("MiPush", "", throwable);
    }
}
