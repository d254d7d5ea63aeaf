/*
 * Flutter factory that ignores the context and builds a TrainPlatformView from the view id,
 * creation arguments and shared messenger, using the standard codec.
 */
package tech.velvivan.train.base

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class CoursePlatformViewFactory(private val messenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView? {
        return TrainPlatformView(viewId, args, messenger)
    }
}
