/*
 * Builds every Android notification the torrent engine shows, on three channels: a quiet status
 * channel, a default-importance channel for finished torrents, and a quiet channel for exports to
 * Downloads. createNotificationChannels should run before any of these notifications is posted,
 * because on Android O and later a notification names its channel by id. The status and starting
 * notifications share createBaseBuilder, which adds a tap-to-open launch intent and Stop, Pause
 * all and Resume all actions that start TorrentEngineService. The finished notification and the
 * three export notifications build their own builders and carry none of those actions. No method
 * here posts or cancels anything; each returns a Notification for the caller to post.
 */
package app.torrent.engine

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import app.dto.TorrentStats
import expo.modules.torrentengine.TorrentEngineService

class NotificationHelper(private val context: Context) {
  fun createNotificationChannels() {
    // Channels only exist from API 26. Below that, the method returns early, and
    // NotificationCompat ignores the channel ids the builders pass.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(NotificationManager::class.java) ?: return

    // Low-importance foreground/status channel; avoids sound/peek and reduces background noise.
    if (manager.getNotificationChannel(DefaultChannelId) == null) {
      val channel =
        NotificationChannel(
          DefaultChannelId,
            "Remote",
            NotificationManager.IMPORTANCE_LOW,
          ).apply {
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
            setSound(null, null)
          }
        manager.createNotificationChannel(channel)
      }

    // Separate default-importance channel for completion events.
    if (manager.getNotificationChannel(FinishedChannelId) == null) {
      val finished =
        NotificationChannel(
          FinishedChannelId,
          "Torrent finished",
          NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
          setShowBadge(true)
        }
      manager.createNotificationChannel(finished)
    }

    // Quiet like the status channel, since progress notifications for long exports are rebuilt
    // repeatedly.
    if (manager.getNotificationChannel(ExportChannelId) == null) {
      val export =
        NotificationChannel(
          ExportChannelId,
          "Export to Downloads",
          NotificationManager.IMPORTANCE_LOW,
        ).apply {
          setShowBadge(false)
          enableLights(false)
          enableVibration(false)
          setSound(null, null)
        }
      manager.createNotificationChannel(export)
    }
  }

  /**
   * A non-null override becomes the title and blanks the text. A null stats gives "Remote"/"Idle".
   * Stats with numTorrents 0 still show the rate line under "Remote". Otherwise, for example,
   * numActive 2 of numTorrents 5 gives "Active: 2/5".
   */
  fun buildStatusNotification(stats: TorrentStats?, contentTextOverride: String? = null): Notification {
    val title =
      if (contentTextOverride != null) {
        contentTextOverride
      } else if (stats == null || stats.numTorrents == 0) {
        "Remote"
      } else {
        "Active: ${stats.numActive}/${stats.numTorrents}"
      }
    val text =
      when {
        contentTextOverride != null -> ""
        stats == null -> "Idle"
        else ->
          "↓ ${
            android.text.format.Formatter
              .formatShortFileSize(context, stats.downloadRate)
          }/s  ↑ ${android.text.format.Formatter.formatShortFileSize(context, stats.uploadRate)}/s"
      }

    return createBaseBuilder()
      .setContentTitle(title)
      .setContentText(text)
      .build()
  }

  /**
   * Uses the same base builder as the status notification, so it already carries the
   * Stop/Pause/Resume actions.
   */
  fun buildStartingNotification(): Notification =
    createBaseBuilder()
      .setContentTitle("Remote")
      .setContentText("Starting…")
      .build()

  fun buildFinishedNotification(name: String): Notification {
    // getLaunchIntentForPackage can return null. In that case no content intent is set, and
    // tapping only auto-cancels the notification.
    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    launchIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    val contentIntent =
      launchIntent?.let {
        PendingIntent.getActivity(
          context,
          0,
          it,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
      }
    val builder =
      NotificationCompat.Builder(context, FinishedChannelId)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle("Torrent finished")
        .setContentText(name)
        .setAutoCancel(true)
        .setCategory(NotificationCompat.CATEGORY_EVENT)
    contentIntent?.let(builder::setContentIntent)
    return builder.build()
  }

  /**
   * fileIndex is printed unchanged, so a text like "(2 of 3)" depends on the caller passing a
   * 1-based index. The subtitle drops the counter when fileCount is 1 or less.
   */
  fun buildExportProgressNotification(
    torrentName: String,
    currentFileName: String,
    fileIndex: Int,
    fileCount: Int,
    bytesWritten: Long,
    totalBytes: Long,
  ): Notification {
    // Integer percent with a zero guard: 250 of 1000 bytes gives 25. A bytesWritten above
    // totalBytes is clamped to 100, and an unknown or zero total gives 0.
    val percent =
      if (totalBytes <= 0L) {
        0
      } else {
        ((bytesWritten * 100L) / totalBytes).toInt().coerceIn(0, 100)
      }
    val title = "Exporting $torrentName"
    val subtitle =
      if (fileCount > 1) {
        "$currentFileName ($fileIndex of $fileCount)"
      } else {
        currentFileName
      }
    val bytes =
      "${android.text.format.Formatter.formatShortFileSize(context, bytesWritten)} / " +
        android.text.format.Formatter.formatShortFileSize(context, totalBytes)
    return NotificationCompat.Builder(context, ExportChannelId)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle(title)
      .setContentText(subtitle)
      .setSubText(bytes)
      .setProgress(100, percent, totalBytes <= 0L)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_PROGRESS)
      .build()
  }

  fun buildExportCompleteNotification(torrentName: String, fileCount: Int): Notification {
    // Tapping opens the system Downloads list, which is why the message says "Tap to open
    // Downloads". NEW_TASK is added to that activity intent.
    val viewDownloads =
      PendingIntent.getActivity(
        context,
        3,
        Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    // Only the noun changes: 1 gives "1 file", any other count gives "files".
    val detail =
      if (fileCount == 1) {
        "$fileCount file from $torrentName. Tap to open Downloads."
      } else {
        "$fileCount files from $torrentName. Tap to open Downloads."
      }
    return NotificationCompat.Builder(context, ExportChannelId)
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setContentTitle("Export complete")
      .setContentText(detail)
      .setAutoCancel(true)
      .setCategory(NotificationCompat.CATEGORY_EVENT)
      .setContentIntent(viewDownloads)
      .build()
  }

  /**
   * No content intent is set, so tapping only dismisses it.
   */
  fun buildExportFailedNotification(torrentName: String, message: String): Notification =
    NotificationCompat.Builder(context, ExportChannelId)
      .setSmallIcon(android.R.drawable.stat_sys_warning)
      .setContentTitle("Export failed")
      .setContentText("$torrentName: $message")
      .setAutoCancel(true)
      .setCategory(NotificationCompat.CATEGORY_ERROR)
      .build()

  /**
   * Shared base for ongoing service notifications. Callers add the title and text, then build.
   */
  private fun createBaseBuilder(): NotificationCompat.Builder {
    val pm = context.packageManager
    val launchIntent = pm.getLaunchIntentForPackage(context.packageName)
    launchIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    val contentPendingIntent =
      launchIntent?.let {
        PendingIntent.getActivity(
          context,
          0,
          it,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
          )
      }

    // Each action starts TorrentEngineService with its own action string. Renaming a string
    // changes which intent the service receives.
    val stopIntent = PendingIntent.getService(context, 1, Intent(context, TorrentEngineService::class.java).setAction("expo.modules.torrentengine.action.STOP"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val pauseAllIntent = PendingIntent.getService(context, 2, Intent(context, TorrentEngineService::class.java).setAction("expo.modules.torrentengine.action.PAUSE_ALL"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val resumeAllIntent = PendingIntent.getService(context, 3, Intent(context, TorrentEngineService::class.java).setAction("expo.modules.torrentengine.action.RESUME_ALL"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    // Ongoing and only-alert-once, so frequent stats rebuilds replace the notification silently
    // and it cannot be swiped away.
    val notification = NotificationCompat.Builder(context, DefaultChannelId)
      .setSmallIcon(DrawableIds.notificationIconRes)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .addAction(0, "Stop", stopIntent)
      .addAction(0, "Pause all", pauseAllIntent)
      .addAction(0, "Resume all", resumeAllIntent)

    if (contentPendingIntent != null) {
      notification.setContentIntent(contentPendingIntent)
    }
    return notification
  }

  /**
   * Channel ids are stored on the device. Changing an id creates a new channel with default
   * settings next to the old one.
   */
  companion object {
    private const val DefaultChannelId = "torrent-engine"
    private const val FinishedChannelId = "torrent-engine-finished"
    private const val ExportChannelId = "torrent-engine-export"
  }
}
