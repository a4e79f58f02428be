/*
 * Posts app notifications on one channel. On Android O and later the constructor creates the
 * channel. Both builder methods prefill a notification that opens the activity on top of the app's
 * stack, and show posts the built notification under an id.
 */
package com.branotro.ilightsinv2.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.application.MyApplication

class NotificationHelper(cxt: Context) : ContextWrapper(cxt) {
    /**
     * Created on first use, which on Android O and later is the channel setup in init.
     */
    private val manager: NotificationManager by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "default" must match the channel id that both builders use.
            val channel = NotificationChannel("default", this.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT)
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            // A null sound keeps notifications on this channel silent.
            channel.setSound(null, null)
            manager.createNotificationChannel(channel)
        }
    }

    fun createBuilder(): Notification.Builder {
        // Targets the class of whichever activity is on top when the builder is made, not when the
        // notification is tapped.
        val resultIntent = Intent(this, MyApplication.getInstance().stackTopActivity.javaClass)
        // Every call uses request code 0 and no flags.
        val resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0)
        return Notification.Builder(applicationContext, "default")
                .setContentIntent(resultPendingIntent)
                .setContentTitle(this.getString(R.string.app_name))
                .setContentText("Running...")
                .setSmallIcon(smallIcon)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true); // so when data is updated don't make sound and alert
    }

    fun createCompatBuilder(): NotificationCompat.Builder {
        val resultIntent = Intent(this, MyApplication.getInstance().stackTopActivity.javaClass)
        val resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0)
        return NotificationCompat.Builder(applicationContext, "default").apply {
            setContentIntent(resultPendingIntent)
            setContentTitle(this@NotificationHelper.getString(R.string.app_name))
            setContentText("Running...")
            setSmallIcon(smallIcon)
            // Unlike createBuilder, this builder does not set onlyAlertOnce.
            setAutoCancel(true)
        }
    }

    fun show(id: Int, notification: Notification.Builder) {
        // Posting again with the same id replaces the notification already shown.
        manager.notify(id, notification.build())
    }

    fun show(id: Int, notification: NotificationCompat.Builder) {
        manager.notify(id, notification.build())
    }

    private val smallIcon: Int
        get() = R.drawable.nav_logo

    companion object
}
