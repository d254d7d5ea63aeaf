/*
 * Tests the app's FnNormalChannel through a started MainActivity. Picture uploads go to a local
 * OSS-style server whose endpoint is put in a system property before each test and cleared after,
 * so uploads land on it. Other tests cover the privacy call that enables package lookups through
 * the privacy proxy, and the device memory total.
 */
package tech.velvivan.focusimprove.plugin

import android.app.ActivityManager
import com.yl.lib.privacy_proxy.PrivacyProxyCall
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.oss.LocalOssServer
import tech.velvivan.focusimprove.await
import tech.velvivan.focusimprove.call
import tech.velvivan.focusimprove.startApp
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FnNormalChannelTest {
    private val channel = "tech.velvivan.focusimprove/FnNormalChannel"
    private val activity = startApp()
    private val engine = activity.flutterEngine!!
    private lateinit var oss: LocalOssServer

    @Before
    fun startOss() {
        oss = LocalOssServer(0)
        // The property is set per test and cleared in stopOss, so each test's server gets its own
        // endpoint.
        System.setProperty(OSS_ENDPOINT_PROPERTY, oss.endpoint())
    }

    @After
    fun stopOss() {
        System.clearProperty(OSS_ENDPOINT_PROPERTY)
        oss.stop()
    }

    /** Dart's upload_pic_oss; the reply comes from the IO thread through runOnUiThread. */
    private fun upload(path: String, token: String = "sts-token"): Any? {
        val reply = engine.call(channel, "upload_pic_oss", mapOf(
            "upLoadFilePath" to path, "accessKeyId" to "STS.id", "accessKeySecret" to "secret",
            "securityToken" to token, "bucketName" to "focus-pics", "resourcesUri" to "user/7",
            "fileName" to "pic.jpg", "ticket" to "t")).await()
        // Failures come back as success with false, not as channel errors, and this check enforces
        // that.
        assertNull(reply.error)
        return reply.value
    }

    /**
     * Six bytes, including -1 and 0, so the stored copy can be checked byte for byte.
     */
    private fun picture() = File(activity.cacheDir, "pic.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, -1, 0, 42)) }

    @Test
    fun uploadPicOssStoresTheFileUnderResourcesUriAndFileName() {
        assertEquals(true, upload(picture().path))
        assertArrayEquals(byteArrayOf(1, 2, 3, -1, 0, 42), oss.get("focus-pics", "user/7/pic.jpg"))
    }

    @Test
    fun uploadPicOssAnswersFalseForAMissingFileOrRefusedCredentials() {
        assertEquals(false, upload(File(activity.cacheDir, "none.jpg").path))
        // An empty security token is refused, giving false just as the missing file does, and
        // nothing is stored.
        assertEquals(false, upload(picture().path, token = ""))
        assertNull(oss.get("focus-pics", "user/7/pic.jpg"))
    }

    @Test
    fun updatePrivacyShowLetsThePrivacyProxyLookUpPackages() {
        val pm = activity.packageManager
        // Before the privacy call, the proxy returns null even for the app's own package.
        assertNull(PrivacyProxyCall.Proxy.getPackageInfo(pm, activity.packageName, 0))
        assertEquals(true, engine.call(channel, "update_privacy_show").value)
        assertEquals(activity.packageName, PrivacyProxyCall.Proxy.getPackageInfo(pm, activity.packageName, 0).packageName)
    }

    @Test
    fun totalPhysicalMemoryAnswersTheDeviceTotalAsALong() {
        val am = activity.applicationContext.getSystemService(ActivityManager::class.java)
        // 6 shl 30 is 6442450944 bytes, which needs a Long, and the reply must keep it as one.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 6L shl 30 })
        assertEquals(6L shl 30, engine.call(channel, "totalPhysicalMemory").value)
    }
}
