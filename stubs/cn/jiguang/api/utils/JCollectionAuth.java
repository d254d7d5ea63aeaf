// Stand-in for JPush's JCore (cn.jiguang.sdk:jcore, not served here): the switch for its data
// collection, which keeps the app's choice.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    private static volatile boolean auth = true;

    public static void setAuth(Context context, boolean enabled) {
        auth = enabled;
    }

    /** The choice last set; collection is on until the app turns it off. */
    public static boolean getAuth(Context context) {
        return auth;
    }
}
