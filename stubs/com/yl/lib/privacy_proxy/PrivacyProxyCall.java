// Stand-in for PrivacySentry's privacy proxy (com.yl.lib:privacy-proxy, not served here): a
// sensitive system call answers nothing until the privacy notice has been shown.
package com.yl.lib.privacy_proxy;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.yl.lib.sentry.hook.PrivacySentry;

public class PrivacyProxyCall {
    public static class Proxy {
        /** null before the notice; after it, the PackageManager's answer (a missing package throws). */
        public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName, int flags)
                throws PackageManager.NameNotFoundException {
            if (!PrivacySentry.Privacy.hasShowPrivacy()) {
                return null;
            }
            return packageManager.getPackageInfo(packageName, flags);
        }
    }
}
