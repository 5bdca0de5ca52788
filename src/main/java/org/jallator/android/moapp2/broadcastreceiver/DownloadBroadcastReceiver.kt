package org.jallator.android.moapp2.broadcastreceiver

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import java.net.URL

/**
 * Hands a file download to the system's DownloadManager. The file lands in the public Downloads
 * folder and a notification tells when it is complete.
 */
class DownloadBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val fileName = intent.getStringExtra(EXTRA_FILE_NAME)
        val request = DownloadManager.Request(intent.data)
            .setTitle(fileName)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }

    companion object {
        private val EXTRA_FILE_NAME: String = DownloadBroadcastReceiver::class.java.getName() + ".filename"

        /**
         * Returns a broadcast to this receiver that downloads [url] as [title]. The URL is the
         * intent's data, so each URL gets its own PendingIntent; one for the same URL is reused
         * with the latest file name.
         */
        fun createPendingIntent(context: Context, url: URL, title: String): PendingIntent {
            val intent = Intent(context, DownloadBroadcastReceiver::class.java)
                .setData(Uri.parse(url.toString()))
                .putExtra(EXTRA_FILE_NAME, title)
            return PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }
}
