/*
 * Tests the path from a finished update download to the package installer. download() enqueues a
 * request in Robolectric's DownloadManager, sets its status, stores its id and version in the
 * update preferences, and broadcasts ACTION_DOWNLOAD_COMPLETE as the system would, so the app
 * decides whether to post the ready notification. pressInstall opens UpdateInstallActivity with a
 * given intent and confirms its dialog, after which a started install intent or a toast shows the
 * outcome.
 */
package com.alroro.dinotv

import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateInstallTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val dm = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun download(status: Int): Long {
        // The stand-in numbers downloads from 0, an id the app treats as none, so the first one is skipped.
        val request = { dm.enqueue(DownloadManager.Request(Uri.parse("http://127.0.0.1/dinotv.apk"))) }
        val id = request().takeIf { it > 0 } ?: request()
        // The status the app later reads is set on the request's shadow, because Robolectric never
        // runs the download.
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(dm).getRequest(id)).status = status
        // The stored version is what the notification text later shows, as "4.4.0 is ready".
        app.getSharedPreferences("dino_tv_mobile_app_updates", Context.MODE_PRIVATE).edit()
            .putLong("update_download_id", id).putString("downloaded_update_version", "4.4.0").commit()
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Idling delivers the broadcast, so the receiver has run before the caller checks
        // notifications.
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }

    private fun pressInstall(intent: Intent) {
        // This relies on the activity showing a platform AlertDialog once set up; the positive
        // button starts the install attempt.
        Robolectric.buildActivity(UpdateInstallActivity::class.java, intent).setup()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun finishedDownloadNotifiesAndInstallHandsApkToInstaller() {
        val id = download(DownloadManager.STATUS_SUCCESSFUL)
        // The ready notification is fetched by the fixed id it is posted under, and it must sit on
        // the updates channel.
        val posted = shadowOf(nm).getNotification(7401)
        assertTrue(shadowOf(posted).contentText.toString().startsWith("4.4.0 is ready"))
        assertEquals("dinotv_mobile_updates", posted.channelId)
        // The notification's own content intent is replayed, so this tests the same path a tap
        // would take.
        pressInstall(shadowOf(posted.contentIntent).savedIntent)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer receives the file URI that DownloadManager reports for this download,
        // typed as an APK.
        assertEquals(dm.getUriForDownloadedFile(id), install.data)
    }

    @Test
    fun failedOrUnknownDownloadSaysSo() {
        val id = download(DownloadManager.STATUS_FAILED)
        // A failed download posts no notification.
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        // Both a failed download and an id never enqueued start no installer, and both show a
        // toast mentioning failure.
        for (unknownOrFailed in listOf(id, id + 99)) {
            pressInstall(Intent(app, UpdateInstallActivity::class.java).putExtra("update_download_id", unknownOrFailed))
            assertNull(shadowOf(app).nextStartedActivity)
            assertTrue(ShadowToast.getTextOfLatestToast().contains("failed"))
        }
    }
}
