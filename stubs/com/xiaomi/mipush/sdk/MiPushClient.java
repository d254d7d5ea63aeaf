// Stand-in for the Xiaomi push SDK's client (com.xiaomi.mipush, not served here): wakes the push
// services another package lists.
package com.xiaomi.mipush.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

public class MiPushClient {
    /** Starts each service in packageInfo.services (filled when it was looked up with GET_SERVICES). */
    public static void awakePushServiceByPackageInfo(Context context, PackageInfo packageInfo) {
        if (packageInfo.services == null) {
            return;
        }
        for (ServiceInfo service : packageInfo.services) {
            context.startService(new Intent().setComponent(new ComponentName(service.packageName, service.name)));
        }
    }
}
