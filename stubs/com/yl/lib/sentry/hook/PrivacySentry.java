// Stand-in for PrivacySentry (com.yl.lib:sentry, not served here): holds sensitive calls back until
// the app says its privacy notice has been shown. The choice is kept in the app's preferences, so a
// new start of the app remembers it.
package com.yl.lib.sentry.hook;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class PrivacySentry {
    public static class Privacy {
        private static final String PREFS = "privacy_sentry";
        private static final String KEY_SHOWN = "privacy_show";

        private static SharedPreferences prefs;
        private static volatile boolean shown;

        /** builder: the library's options; null keeps the defaults (all this stand-in has). */
        public static void init(Application application, Object builder) {
            prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            shown = prefs.getBoolean(KEY_SHOWN, false);
        }

        public static void updatePrivacyShow() {
            shown = true;
            if (prefs != null) {
                prefs.edit().putBoolean(KEY_SHOWN, true).apply();
            }
        }

        /** Whether the privacy notice has been shown; the proxies ask this before each call. */
        public static boolean hasShowPrivacy() {
            return shown;
        }
    }
}
