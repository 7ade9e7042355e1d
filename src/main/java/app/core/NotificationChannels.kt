/*
 * Sets up notification channels on Android 8.0 and later. It deletes two legacy channel ids if
 * they still exist, then registers a low-importance channel without badges and a
 * default-importance driver channel, taking ids, names and descriptions from string resources. On
 * older versions createChannels does nothing, since channels do not exist there.
 */
package app.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import rhen.taxiandroid.ngui.R.string as StringRes

object NotificationChannels {

    private val legacyChannelIds = arrayOf(
        "limetaxi_drver_notification_channel_id8",
        "limetaxi_driver_notification_wo_show_badge_channel_id8"
    )

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createDriverChannel(context: Context) {
        // Creating a channel whose id already exists does not reset it, so the user's settings for
        // it stay.
        NotificationManager.IMPORTANCE_DEFAULT.let { importance ->
            NotificationChannel(
                context.getString(StringRes.driverChannelId),
                context.getString(StringRes.driverChannelName),
                importance,
            ).apply {
                description = context.getString(StringRes.driverChannelDescription)
            }
        }.also {
            context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(it)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createSilentChannel(context: Context) {
        NotificationManager.IMPORTANCE_LOW.let { importance ->
            NotificationChannel(
                context.getString(StringRes.silentChannelId),
                context.getString(StringRes.silentChannelName),
                importance
            ).apply {
                description = context.getString(StringRes.silentChannelDescription)
                // Besides its low importance, this channel puts no badge on the launcher icon.
                setShowBadge(false)
            }
        }.also {
            context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(it)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun deleteLegacyChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        for (id in legacyChannelIds) {
            // The lookup skips ids that are already gone, so repeated calls only delete what is
            // still there.
            if (manager!!.getNotificationChannel(id) != null) {
                manager.deleteNotificationChannel(id)
            }
        }
    }

    fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Legacy channels go first so they do not remain listed next to the current ones.
            deleteLegacyChannels(context)
            createSilentChannel(context)
            createDriverChannel(context)
        }
    }
}
