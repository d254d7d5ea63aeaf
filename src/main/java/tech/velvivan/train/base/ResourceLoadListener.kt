/*
 * Reports resource-loading success, progress as a Double, or a failure message.
 */
package tech.velvivan.train.base

interface ResourceLoadListener {
    fun onLoadSuc()
    fun onProgress(progress: Double)
    fun onLoadFail(message: String)
}
