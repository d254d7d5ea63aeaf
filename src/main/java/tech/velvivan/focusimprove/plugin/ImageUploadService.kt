/*
 * Uploads a local file to an OSS bucket using temporary STS credentials and reports the outcome
 * through a two-method listener. uploadImage builds a fresh client for each call, blocks in
 * putObject, then calls onUpLoadImageFailed on a ClientException or ServiceException, or
 * onUpLoadImageSuccess when putObject returns.
 */
package tech.velvivan.focusimprove.plugin

import android.app.Activity
import android.util.Log

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest

const val OSS_CN_ENDPOINT: String = "https://oss-cn-beijing.aliyuncs.com"

/** System property that, when set, replaces OSS_CN_ENDPOINT (for runs against a local OSS). */
const val OSS_ENDPOINT_PROPERTY: String = "oss.endpoint"

/**
 * Describes one upload: the source file path, the STS credential triple, and the bucket plus the
 * two parts of the object key.
 */
data class OssUploadRequest(
    val upLoadFilePath: String,
    val accessKeyId: String,
    val accessKeySecret: String,
    val securityToken: String,
    val bucketName: String,
    val resourcesUri: String,
    val fileName: String,
    val ticket: String
)

interface OnImageUploadListener {
    fun onUpLoadImageSuccess()

    fun onUpLoadImageFailed()
}

object ImageUploadService {
    /** Uploads on the calling thread, signed with the request's STS credentials. */
    fun uploadImage(activity: Activity, request: OssUploadRequest, listener: OnImageUploadListener) {
        val endpoint = System.getProperty(OSS_ENDPOINT_PROPERTY) ?: OSS_CN_ENDPOINT
        val credentials = OSSStsTokenCredentialProvider(request.accessKeyId, request.accessKeySecret, request.securityToken)
        val client = OSSClient(activity.applicationContext, endpoint, credentials)
        // The object key joins resourcesUri and fileName with a slash, e.g. avatars and a.jpg give
        // avatars/a.jpg.
        val put = PutObjectRequest(request.bucketName, request.resourcesUri + "/" + request.fileName, request.upLoadFilePath)
        try {
            client.putObject(put)
        } catch (e: ClientException) {
            Log.w("ImageUploadService", "upload failed", e)
            listener.onUpLoadImageFailed()
            return
        } catch (e: ServiceException) {
            Log.w("ImageUploadService", "upload refused: ${e.errorCode}", e)
            listener.onUpLoadImageFailed()
            return
        }
        listener.onUpLoadImageSuccess()
    }
}
