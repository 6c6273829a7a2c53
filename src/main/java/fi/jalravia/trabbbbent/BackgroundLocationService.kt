/*
 * Runs a started foreground service whose only work is an ongoing notification that opens
 * MainActivity. The companion holds the title and description and the running flag, which every
 * instance shares. Callers set the texts before starting, because onStartCommand reads them when
 * it builds the notification; isRunning reports the flag, which each start sets and onDestroy
 * clears.
 */
package fi.jalravia.trabbbbent

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Keeps the app in the foreground while the Dart side tracks, with a notification on the
 * tracker_location channel that MainActivity creates. It reads no locations itself.
 */
class BackgroundLocationService : Service() {
    companion object {
        /**
         * A new value shows only at the next onStartCommand, since the notification is built there
         * and not updated.
         */
        private var title = "b-bark"
        private var description = "b-bark"
        private var running = false

        fun setTitle(title: String) {
            this.title = title
        }

        fun setDescription(description: String) {
            this.description = description
        }

        fun isRunning() = running
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        running = true
        val nfIntent = Intent(this, MainActivity::class.java)
        val notification = Notification.Builder(this, "tracker_location")
                .setContentTitle(title)
                .setContentText(description)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getColor(R.color.tracker))
                .setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build()
        // The notification keeps id 1, so a repeated start replaces it instead of adding a second
        // one.
        startForeground(1, notification)
        // START_STICKY asks Android to restart the service if its process is killed;
        // onStartCommand then builds the notification again from the companion's current values.
        return START_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        running = false
        super.onDestroy()
    }
}
