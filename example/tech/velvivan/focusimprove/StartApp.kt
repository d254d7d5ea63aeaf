/*
 * Boots MainActivity under Robolectric from a launcher intent, with TrainProvider created by hand
 * first, then prints the shared Flutter preferences, the channel names the Dart executor holds and
 * the registered platform view types. The provider goes first so that its start-up work has
 * already run when the activity is built, as it would at app start.
 */
package tech.velvivan.focusimprove

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tech.velvivan.train.TrainProvider

/**
 * Starts the app under Robolectric the way Android does from the launcher, and prints what
 * started. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Robolectric creates no manifest provider at start: this is the host's part for the one
        // the manifest declares.
        Robolectric.setupContentProvider(TrainProvider::class.java)
        // ACTION_MAIN with CATEGORY_LAUNCHER and an explicit class is the launcher's intent;
        // launcherIntent in the test helpers builds the same one.
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("tech.velvivan.focusimprove", MainActivity::class.java.name)
        // setup() runs create, start, post-create, resume and visible, so the engine and its
        // plugins exist when get() returns.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val engine = activity.flutterEngine!!

        println("App.flutterSp (FlutterSharedPreferences): ${App.flutterSp.all}")
        // Sorting keeps the printed lists stable between runs, whatever order the registries hold
        // them in.
        println("Channels: ${engine.dartExecutor.channels().sorted()}")
        println("Platform view types: ${engine.platformViewRegistry.viewTypes().sorted()}")
    }
}
