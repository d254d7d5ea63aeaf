/*
 * Answers method-channel calls from Dart by method name: it builds an OssUploadRequest from the
 * call arguments and uploads on the IO dispatcher, records that the privacy prompt was shown, or
 * reports total device memory. Upload outcomes arrive through OnImageUploadListener on the
 * background thread and are posted to the UI thread before replying, since a Flutter Result must
 * be answered on the main thread.
 */
package tech.velvivan.focusimprove.plugin

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.util.Log

import com.yl.lib.sentry.hook.PrivacySentry

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FnNormalChannel(val activity: Activity) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "upload_pic_oss" -> {
                // Missing arguments become empty strings rather than null, so the request can
                // always be built.
                val request = OssUploadRequest(
                    upLoadFilePath = call.argument<String>("upLoadFilePath").orEmpty(),
                    accessKeyId = call.argument<String>("accessKeyId").orEmpty(),
                    accessKeySecret = call.argument<String>("accessKeySecret").orEmpty(),
                    securityToken = call.argument<String>("securityToken").orEmpty(),
                    bucketName = call.argument<String>("bucketName").orEmpty(),
                    resourcesUri = call.argument<String>("resourcesUri").orEmpty(),
                    fileName = call.argument<String>("fileName").orEmpty(),
                    ticket = call.argument<String>("ticket").orEmpty()
                )

                // The handler returns at once; result is completed later by whichever listener
                // callback runs.
                GlobalScope.launch(Dispatchers.IO) {
                    ImageUploadService.uploadImage(
                        activity,
                        request,
                        object : OnImageUploadListener {
                            override fun onUpLoadImageSuccess() {
                                activity.runOnUiThread {
                                    result.success(true)
                                }
                            }

                            // Failure is sent as false rather than as a channel error, so Dart
                            // receives a boolean either way.
                            override fun onUpLoadImageFailed() {
                                activity.runOnUiThread {
                                    result.success(false)
                                }
                            }
                        })
                }
            }
            "update_privacy_show" -> {
                PrivacySentry.Privacy.updatePrivacyShow()
                result.success(true)
            }
            "totalPhysicalMemory" -> {
                val activityManager = activity.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                // totalMem is in bytes and reaches Dart as an integer.
                val totalMemory = memoryInfo.totalMem
                Log.d("totalPhysicalMemory", "totalMemory = $totalMemory")
                result.success(totalMemory)
            }
            else -> {}
        }
    }
}
