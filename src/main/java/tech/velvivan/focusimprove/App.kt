/*
 * Sets up process-wide state as the base context is attached: it opens the Flutter preferences
 * file into flutterSp, then starts the privacy monitor.
 */
package tech.velvivan.focusimprove

import android.content.Context
import android.content.SharedPreferences

import com.yl.lib.sentry.hook.PrivacySentry

import io.flutter.app.FlutterApplication

class App : FlutterApplication() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)

        flutterSp = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

        // init privacy controller
        initPrivacySentry()
    }

    /**
     * Please call the init method in attachBaseContext
     */
    private fun initPrivacySentry() {
        PrivacySentry.Privacy.init(this, null)
    }

    companion object {
        /**
         * Assigned only in attachBaseContext; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var flutterSp: SharedPreferences
    }
}
