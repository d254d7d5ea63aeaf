/*
 * Runnable that looks up each non-empty package name through a privacy proxy and passes any
 * PackageInfo found to MiPushClient to wake that package's push service, logging rather than
 * throwing on failure.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.yl.lib.privacy_proxy.PrivacyProxyCall;

class AwakePushServiceTask implements Runnable {
    final String[] packageNames;
    final Context context;

    AwakePushServiceTask(String[] packageNames, Context context) {
        this.packageNames = packageNames;
        this.context = context;
    }

    public void run() {
        try {
            for (String packageName : this.packageNames) {
                if (!TextUtils.isEmpty(packageName)) {
                    // GET_SERVICES asks for the package's declared services to be included in the
                    // returned PackageInfo.
                    PackageInfo packageInfo = PrivacyProxyCall.Proxy.getPackageInfo(this.context.getPackageManager(), packageName, PackageManager.GET_SERVICES);
                    if (packageInfo != null) {
                        MiPushClient.awakePushServiceByPackageInfo(this.context, packageInfo);
                    }
                }
            }
        } catch (Throwable e) {
            // Because the catch wraps the whole loop, one failing lookup skips every remaining
            // package.
            com.xiaomi.channel.commonutils.logger.b.a(e);
        }
    }
}
