/*
 * Asks the user to confirm before installing a downloaded update. It reads the download id from
 * the launch intent and closes at once if the id is missing or not positive. Otherwise it hands
 * the id to UpdateManager.openDownloadedUpdate when Install Update is pressed.
 */
package com.alroro.dinotv

import android.app.AlertDialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class UpdateInstallActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val downloadId = intent.getLongExtra("update_download_id", -1L)
        if (downloadId <= 0L) {
            finish()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("Install Dino IPTV Player update?")
            .setMessage("The update finished downloading. Install it now?")
            .setPositiveButton("Install Update") { _, _ ->
                UpdateManager.openDownloadedUpdate(this, downloadId)
                // Install, Later and cancelling the dialog each finish the activity, so it never
                // stays open without its dialog.
                finish()
            }
            .setNegativeButton("Later") { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }
}
