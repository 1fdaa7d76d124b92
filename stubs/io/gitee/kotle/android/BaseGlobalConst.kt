/*
 * Stand-in for the io.gitee.kotle Android utilities, which no registry here serves: only the
 * members that this library calls, written from those calls.
 */
package io.gitee.kotle.android

import android.app.Application
import androidx.core.app.NotificationManagerCompat

object BaseGlobalConst {

    /**
     * The running application. No caller hands this utility a context, so it asks the framework's
     * ActivityThread for the process's application.
     */
    val application: Application
        get() = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null) as Application

    val notificationManagerCompat: NotificationManagerCompat
        get() = NotificationManagerCompat.from(application)
}
