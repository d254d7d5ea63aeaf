/*
 * Creates a GamePlatformView for each platform view Flutter requests, handing every one the same
 * messenger.
 */
package tech.velvivan.flutter.flutter_genius

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class GamePlatformViewFactory(private val messenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

  /**
   * args arrive already decoded by the StandardMessageCodec passed to the superclass.
   */
  override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
    return GamePlatformView(viewId, args, messenger)
  }
  
}
