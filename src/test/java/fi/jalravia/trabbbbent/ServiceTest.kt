/*
 * Tests the service channel's start and stop. On API 26 and above, start must create the
 * tracker_location channel and start BackgroundLocationService only once, with the given title and
 * description on its notification, and stop must stop it. Below 26, no service starts; an ongoing
 * notification with id 1 is posted and then cancelled. Robolectric only records started services,
 * so the test builds the service from the recorded intent itself.
 */
package fi.jalravia.trabbbbent

import android.app.Notification
import android.app.NotificationManager
import android.os.Build

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    private val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!

    @Test
    fun startRunsTheForegroundServiceUntilStop() {
        val activity = launch().get()
        activity.call("service", "start", mapOf("title" to "Tracking", "description" to "Route 1"))
        assertNotNull(notifications.getNotificationChannel("tracker_location"))
        // Building the service from the recorded intent and calling startCommand runs
        // onStartCommand, which reads the title and description that the start call put in the
        // companion.
        val service = Robolectric.buildService(BackgroundLocationService::class.java, app.nextStartedService).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Tracking", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Route 1", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(BackgroundLocationService.isRunning())

        // While isRunning is true, a second start must start nothing.
        activity.call("service", "start", mapOf("title" to "Tracking", "description" to "Route 1"))
        assertNull(app.nextStartedService)

        activity.call("service", "stop")
        assertEquals(BackgroundLocationService::class.java.name, app.nextStoppedService.component!!.className)
        // stop is only recorded; destroy runs onDestroy, which removes the foreground state and
        // clears the running flag.
        service.destroy()
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertFalse(BackgroundLocationService.isRunning())

        // Once the flag is clear, start starts the service again, even with no argument map.
        activity.call("service", "start")
        assertNotNull(app.nextStartedService)
    }

    @Test
    fun belowApi26StartShowsAnOngoingNotification() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is changed by reflection and restored in finally, so later tests in the run see
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            val activity = launch().get()
            activity.call("service", "start", mapOf("title" to "Tracking", "description" to "Route 1"))
            assertEquals("Tracking", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE))
            assertNull(app.nextStartedService)
            activity.call("service", "stop")
            // stop must cancel notification 1 when no service holds it.
            assertNull(shadowOf(notifications).getNotification(1))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
