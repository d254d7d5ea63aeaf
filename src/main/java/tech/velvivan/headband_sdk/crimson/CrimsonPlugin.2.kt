package tech.velvivan.headband_sdk.crimson

import android.os.Handler
import android.os.Looper
import timber.log.Timber

private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Always posts, so the action runs later even on the main thread.
 */
fun runOnMainThread(action: () -> Unit) {
    handler.post { action() }
}

fun log(msg: String) {
    Timber.d(msg)
}
