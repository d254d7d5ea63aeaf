/*
 * Checks AwakePushServiceTask against two fake packages installed in Robolectric's package
 * manager, each with one service named after its package. Started services are read back from the
 * shadow application's queue, and reading drains it, so each check sees only new starts. The app
 * is started first because privacy consent is given through its FnNormalChannel.
 */
package com.xiaomi.mipush.sdk

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.velvivan.focusimprove.call
import tech.velvivan.focusimprove.startApp

@RunWith(RobolectricTestRunner::class)
class AwakePushServiceTaskTest {
    private val activity = startApp()
    private val app = activity.application

    init {
        // Each service's class name is its package plus .PushService, which is what started()
        // returns.
        for (name in listOf("com.push.a", "com.push.b")) {
            val appInfo = ApplicationInfo().apply { packageName = name }
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = appInfo
                services = arrayOf(ServiceInfo().apply {
                    packageName = name
                    this.name = "$name.PushService"
                    applicationInfo = appInfo
                })
            })
        }
    }

    private fun showPrivacy() {
        activity.flutterEngine!!.call("tech.velvivan.focusimprove/FnNormalChannel", "update_privacy_show")
    }

    /**
     * nextStartedService returns null once the queue is empty, which ends the sequence.
     */
    private fun started(): List<String> =
        generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()

    @Test
    fun runStartsListedServicesOnlyAfterThePrivacyNotice() {
        // The null and empty entries sit between the real names; the second run still starts both
        // packages, so these entries do not stop the loop.
        val names = arrayOf("com.push.a", null, "", "com.push.b")
        AwakePushServiceTask(names, app).run()
        assertEquals(emptyList<String>(), started())

        showPrivacy()
        AwakePushServiceTask(names, app).run()
        assertEquals(listOf("com.push.a.PushService", "com.push.b.PushService"), started())
    }

    @Test
    fun anUnknownPackageEndsTheLoopAndNothingEscapesRun() {
        showPrivacy()
        // no.such.app is not installed, and only com.push.a is started, so the loop stops there; a
        // null list runs without throwing.
        AwakePushServiceTask(arrayOf("com.push.a", "no.such.app", "com.push.b"), app).run()
        AwakePushServiceTask(null, app).run()
        assertEquals(listOf("com.push.a.PushService"), started())
    }
}
