/*
 * DownloadService subclass that the model's commands start. The library calls getDownloadManager,
 * getScheduler and getForegroundNotification to run downloads, to restart them once requirements
 * are met, and to show progress. The manager uses the default cache folder, and the notification
 * channel is created the first time it is needed.
 */
package com.peltetra.player.download

import android.app.Notification
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.exoplayer2.ext.workmanager.WorkManagerScheduler
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.Scheduler
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import io.gitee.kotle.android.BaseGlobalConst
import io.gitee.kotle.android.utils.getNotificationChannel

open class ExoPlayerDownloadService : DownloadService {

    /**
     * The no-argument constructor, used when the system creates the service, sets the foreground
     * notification id to 20001.
     */
    constructor() : this(20001)

    constructor(foregroundNotificationId: Int) : super(foregroundNotificationId)

    constructor(
        foregroundNotificationId: Int,
        foregroundNotificationUpdateInterval: Long
    ) : super(foregroundNotificationId, foregroundNotificationUpdateInterval)

    constructor(
        foregroundNotificationId: Int,
        foregroundNotificationUpdateInterval: Long,
        channelId: String?,
        channelNameResourceId: Int,
        channelDescriptionResourceId: Int
    ) : super(
        foregroundNotificationId,
        foregroundNotificationUpdateInterval,
        channelId,
        channelNameResourceId,
        channelDescriptionResourceId
    )

    override fun getDownloadManager(): DownloadManager {
        // Called with default arguments, so it uses the default cache folder and an unbounded
        // size.
        return getExoDownloadManage()
    }

    override fun getScheduler(): Scheduler? {
        // A WorkManager-backed scheduler under a fixed unique work name, so waiting downloads can
        // restart when requirements are met while the service is not running.
        return WorkManagerScheduler(this, "default_exo_player_work_name")
    }

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int
    ): Notification {
        val channelId = "exo_player_download"
        // The channel is created only when none with this id exists yet, so later progress updates
        // reuse it.
        if (getNotificationChannel(channelId) == null) {
            val notificationChannel = NotificationChannelCompat.Builder(
                channelId,
                NotificationManagerCompat.IMPORTANCE_DEFAULT
            ).setName("下载管理器").build()
            BaseGlobalConst.notificationManagerCompat.createNotificationChannel(notificationChannel)
        }
        // Builds one progress notification covering all current downloads, with no content intent.
        // notMetRequirements lets the helper show why downloads are waiting.
        return DownloadNotificationHelper(this, channelId).buildProgressNotification(
            this,
            android.R.drawable.stat_sys_download,
            null,
            "正在下载",
            downloads,
            notMetRequirements
        )
    }
}
