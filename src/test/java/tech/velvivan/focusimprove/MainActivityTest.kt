/*
 * Checks what starting MainActivity sets up: the shared preferences behind App.flutterSp,
 * JCollectionAuth left false, all six plugins on the engine, and the app channel's privacy call.
 * It also checks that the launch URI or the JMessageExtra extra is stored as the remote
 * notification arguments, from the first intent and from later ones.
 */
package tech.velvivan.focusimprove

import android.content.Context
import android.content.Intent
import android.net.Uri
import cn.jiguang.api.utils.JCollectionAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.velvivan.crimson_flutter.CrimsonFlutterPlugin
import tech.velvivan.flutter.flutter_genius.FlutterGeniusPlugin
import tech.velvivan.flutter_system_info.FlutterSystemInfoPlugin
import tech.velvivan.flutter_wifi.FlutterWifiPlugin
import tech.velvivan.headband_sdk.HeadbandSdkPlugin
import tech.velvivan.train.TrainPlugin

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This is the file Flutter's shared preferences plugin uses, with every key prefixed flutter.
     */
    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    private fun stored() = prefs.getString("flutter.remoteNotificationArguments", null)

    @Test
    fun appStartRegistersEveryPluginAndTheAppChannel() {
        val engine = startApp().flutterEngine!!

        App.flutterSp.edit().putString("flutter.k", "v").commit()
        assertEquals("v", prefs.getString("flutter.k", null))
        // Collection auth stays false at start, before any privacy consent call.
        assertFalse(JCollectionAuth.getAuth(RuntimeEnvironment.getApplication()))
        listOf(
            CrimsonFlutterPlugin::class.java, FlutterGeniusPlugin::class.java, HeadbandSdkPlugin::class.java,
            FlutterSystemInfoPlugin::class.java, FlutterWifiPlugin::class.java, TrainPlugin::class.java
        ).forEach { assertNotNull(it.simpleName, engine.plugins.get(it)) }
        // The app channel answers update_privacy_show with true once the app has started.
        assertTrue(engine.call("tech.velvivan.focusimprove/FnNormalChannel", "update_privacy_show").value as Boolean)
    }

    @Test
    fun notificationArgumentsAreStoredFromTheStartAndLaterIntents() {
        startApp(launcherIntent().setData(Uri.parse("app://open?id=1")))
        assertEquals("app://open?id=1", stored())

        val controller = Robolectric.buildActivity(
            MainActivity::class.java, Intent().setClassName("tech.velvivan.focusimprove", MainActivity::class.java.name)
                .putExtra("JMessageExtra", "{\"n_extras\":1}")
        ).setup()
        // With no data URI, the JMessageExtra string is stored exactly as given.
        assertEquals("{\"n_extras\":1}", stored())

        controller.newIntent(Intent().setData(Uri.parse("app://later")))
        assertEquals("app://later", stored())
        controller.newIntent(Intent().putExtra("JMessageExtra", " "))
        controller.newIntent(Intent())
        assertEquals("app://later", stored())
    }
}
