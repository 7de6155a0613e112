/*
 * Turns the completion of one specific DownloadManager download into an install prompt. When a
 * download finishes, it checks the id against the one saved in the update preferences and confirms
 * the download succeeded. It then posts a high-priority notification that opens
 * UpdateInstallActivity with that id. The notification's tap and its Install Update button share
 * one PendingIntent. The version text shown comes from the same preferences.
 */
package com.alroro.dinotv

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

class UpdateDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return

        val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        val prefs = context.getSharedPreferences("dino_tv_mobile_app_updates", Context.MODE_PRIVATE)
        // A missing stored id reads as -2, which no positive download id can equal, so nothing is
        // posted until an id has been saved.
        val expectedId = prefs.getLong("update_download_id", -2L)
        // Only react to the update download this app started
        if (completedId <= 0L || completedId != expectedId) return

        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // use closes the cursor; the returns inside leave onReceive entirely, so a missing row or
        // any status other than successful posts nothing.
        dm.query(DownloadManager.Query().setFilterById(completedId)).use { cursor ->
            if (!cursor.moveToFirst()) return
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            if (status != DownloadManager.STATUS_SUCCESSFUL) return
        }

        val installIntent = Intent(context, UpdateInstallActivity::class.java)
            .putExtra("update_download_id", completedId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Request code 7401 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras, so the notification always carries the latest completed download id.
        val pendingIntent = PendingIntent.getActivity(
            context,
            7401,
            installIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = "dinotv_mobile_updates"
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26; creating a channel with an existing id does not add a
        // second one, so doing this on every completion is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Dino IPTV Player Updates",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Downloaded Dino IPTV Player updates"
            }
            nm.createNotificationChannel(channel)
        }

        // With no stored version the text becomes "new version is ready. Tap to install."
        val version = prefs.getString("downloaded_update_version", "new version")
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Dino IPTV Player update downloaded")
            .setContentText("$version is ready. Tap to install.")
            .setStyle(NotificationCompat.BigTextStyle().bigText("Dino IPTV Player $version is ready. Tap Install Update when you are ready."))
            .setContentIntent(pendingIntent)
            .addAction(0, "Install Update", pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // The fixed id 7401 makes a later completion replace the earlier notification instead of
        // stacking beside it.
        nm.notify(7401, notification)
    }
}
