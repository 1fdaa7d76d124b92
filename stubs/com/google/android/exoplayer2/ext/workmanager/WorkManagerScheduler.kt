/*
 * Stand-in for ExoPlayer's WorkManager extension (extension-workmanager), which no registry here
 * serves at a version that fits ExoPlayer 2.19.1. It hands the work to ExoPlayer's own
 * PlatformScheduler (JobScheduler), whose job id is taken from the work name.
 */
package com.google.android.exoplayer2.ext.workmanager

import android.content.Context
import com.google.android.exoplayer2.scheduler.PlatformScheduler
import com.google.android.exoplayer2.scheduler.Scheduler

class WorkManagerScheduler(context: Context, workName: String) :
    Scheduler by PlatformScheduler(context, workName.hashCode())
