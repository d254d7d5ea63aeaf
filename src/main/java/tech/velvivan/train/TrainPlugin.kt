/*
 * Registers the train platform view factory, built with the binary messenger, in the engine's view
 * registry. Keeps TrainPlatformView's shared activityPluginBinding in step with the activity: it
 * is set on attach and reattach and cleared on both kinds of detach. Views that read the binding
 * get null between a detach and the next attach, as happens during a configuration change.
 */
package tech.velvivan.train

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import tech.velvivan.train.base.CoursePlatformViewFactory
import tech.velvivan.train.base.TrainPlatformView

class TrainPlugin : FlutterPlugin, ActivityAware {
    companion object {
        /**
         * Must equal the viewType the Dart side passes when embedding the view.
         */
        private const val VIEW_TYPE_ID = "plugins.tech_brain_co_platform_view/train"
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val registry = flutterPluginBinding.platformViewRegistry
        val messenger = flutterPluginBinding.binaryMessenger
        registry.registerViewFactory(VIEW_TYPE_ID, CoursePlatformViewFactory(messenger))
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        TrainPlatformView.activityPluginBinding = binding
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        TrainPlatformView.activityPluginBinding = binding
    }

    override fun onDetachedFromActivityForConfigChanges() {
        TrainPlatformView.activityPluginBinding = null
    }

    /**
     * The view factory stays registered; nothing here undoes onAttachedToEngine.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromActivity() {
        TrainPlatformView.activityPluginBinding = null
    }
}
