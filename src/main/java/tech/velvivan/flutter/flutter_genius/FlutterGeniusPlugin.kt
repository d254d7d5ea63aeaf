/*
 * Exposes a native game view to Flutter. When attached to the engine, it registers a factory under
 * a fixed view type id. It also copies the current activity binding into a static field on
 * GamePlatformView, which each view reads when it first builds its game view.
 */
package tech.velvivan.flutter.flutter_genius

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class FlutterGeniusPlugin: FlutterPlugin, ActivityAware {
  companion object {
    private const val VIEW_TYPE_ID = "plugins.tech_brain_co_platform_view/genius"
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    val registry = flutterPluginBinding.platformViewRegistry
    val messenger = flutterPluginBinding.binaryMessenger
    // Dart code must use this same view type string to create the view.
    registry.registerViewFactory(VIEW_TYPE_ID, GamePlatformViewFactory(messenger))
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    GamePlatformView.binding = binding
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    GamePlatformView.binding = binding
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // Cleared on both kinds of detach, so a view built during a configuration change has no
    // activity to use.
    GamePlatformView.binding = null
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

  override fun onDetachedFromActivity() {
    GamePlatformView.binding = null
  }
}
