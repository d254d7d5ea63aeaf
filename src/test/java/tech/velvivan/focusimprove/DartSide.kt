/*
 * Test helpers that play the Dart side of Flutter channels under Robolectric. Calls go in through
 * dartInvoke, and replies land in a Reply; stream listeners get a Sink; dartCalls records what
 * Java sends to Dart. Replies posted to the main thread only arrive when the main looper runs. For
 * that reason call idles once, and await keeps idling until a reply comes or a timeout passes.
 */
package tech.velvivan.focusimprove

import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What Dart got back from one call. */
class Reply : MethodChannel.Result {
    /**
     * Set by all three outcomes, so await stops on success, error or notImplemented alike.
     */
    var done = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        done = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        done = true
        // The code and message are joined with ": ", which is the form the tests compare against.
        error = "$errorCode: $errorMessage"
    }

    override fun notImplemented() {
        done = true
        notImplemented = true
    }
}

/** What a stream sent to Dart. */
class Sink : EventChannel.EventSink {
    val events = mutableListOf<Any?>()

    override fun success(event: Any?) {
        events += event
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        // Errors go into the same list as events, so order and count checks see them.
        events += "error $errorCode"
    }

    override fun endOfStream() {}
}

fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN)
    .addCategory(Intent.CATEGORY_LAUNCHER)
    .setClassName("tech.velvivan.focusimprove", MainActivity::class.java.name)

/** Starts MainActivity as Android does from the launcher. */
fun startApp(intent: Intent = launcherIntent()): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** Runs what was posted to the main thread. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits, running the main looper, for a reply that another thread posts. */
fun Reply.await(): Reply {
    // Gives up after 30 seconds and returns the reply as it stands, so a test fails on what it
    // asserts instead of hanging.
    val deadline = System.currentTimeMillis() + 30_000
    while (!done && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        idle()
    }
    return this
}

/** Dart's call on a channel, with the main looper run until the reply is posted. */
fun FlutterEngine.call(channel: String, method: String, args: Any? = null): Reply {
    val reply = Reply()
    dartExecutor.dartInvoke(channel, method, args, reply)
    // A single idle is enough for replies posted directly; replies from other threads need await.
    idle()
    return reply
}

/** Records the calls Java makes to Dart on a channel, answering each with answer(call). */
fun FlutterEngine.dartCalls(channel: String, answer: (MethodCall) -> Any? = { null }): MutableList<MethodCall> {
    val calls = mutableListOf<MethodCall>()
    dartExecutor.setDartHandler(channel) { call, result ->
        calls += call
        // Every call gets success with answer's value; the default answer is null.
        result.success(answer(call))
    }
    return calls
}
