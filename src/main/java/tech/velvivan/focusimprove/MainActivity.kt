/*
 * Hosts the Flutter UI and hands launch data to Dart: onCreate and onNewIntent both pass their
 * intent to handleIntent, which saves a notification argument into shared preferences.
 * configureFlutterEngine attaches FnNormalChannel to the channel named by fnNormalChannelName.
 */
package tech.velvivan.focusimprove

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import cn.jiguang.api.utils.JCollectionAuth

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import tech.velvivan.focusimprove.plugin.FnNormalChannel

class MainActivity : FlutterActivity() {

    private val fnNormalChannelName: String = "tech.velvivan.focusimprove/FnNormalChannel"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MainActivity", "onCreate")

        // 关闭极光数据采集授权
        JCollectionAuth.setAuth(context, false)

        // A launcher tap that lands on an existing task finishes this new copy, so the user
        // returns to the running task.
        if (!isTaskRoot &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
            intent.action == Intent.ACTION_MAIN) {
            finish()
            return
        }

        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d("MainActivity", "onNewIntent ${intent.extras}")

        handleIntent(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val binaryMessenger = flutterEngine.dartExecutor.binaryMessenger
        val methodChannel = MethodChannel(binaryMessenger, fnNormalChannelName)
        methodChannel.setMethodCallHandler(FnNormalChannel(this))
    }

    // 将通知参数（URI或JMessageExtra）持久化，供flutter中获取。
    private fun handleIntent(intent: Intent) {
        val uri = intent.data
        val extras = intent.extras

        Log.d("MainActivity", "handleIntent uri = $uri")

        val editor = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit()
        // A non-blank URI wins; only a missing or blank URI falls back to the JMessageExtra extra,
        // e.g. no data plus an extra gives the extra's string.
        val argument = if (uri?.toString().isNullOrBlank() && extras != null) extras.getString("JMessageExtra") else uri?.toString()
        if (!argument.isNullOrBlank()) {
            // The flutter. prefix is how the shared_preferences plugin names keys; a blank
            // argument keeps any earlier value.
            editor.putString("flutter.remoteNotificationArguments", argument)
        }
        editor.apply()
    }
}
