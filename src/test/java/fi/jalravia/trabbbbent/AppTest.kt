/*
 * Robolectric tests that launch MainActivity through the launch, call and listen helpers and check
 * its channels. They cover the five channel names and the tracker_push notification channel, and
 * the util channel's diskFreeSpace answer on a shadowed file system. They also cover the gpxImport
 * events for files opened by the launching intent and by later VIEW intents.
 */
package fi.jalravia.trabbbbent

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startRegistersTheChannels() {
        val activity = launch().get()
        assertEquals(setOf("service", "util", "wear", "compass", "gpxImport").map { "fi.jalravia.trabbbbent/$it" }.toSet(),
                activity.handlers.keys)
        assertNotNull(activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("tracker_push"))
    }

    @Test
    fun diskFreeSpaceAnswersTheAvailableBytes() {
        // The arguments are total, free and available block counts; the expected answer is the
        // available count times BLOCK_SIZE, so answering with free blocks would fail.
        ShadowStatFs.registerStats("/sdcard", 2_000_000, 1_500_000, 1_000_000)
        val activity = launch().get()
        assertEquals(listOf(1_000_000L * ShadowStatFs.BLOCK_SIZE), activity.call("util", "diskFreeSpace", "/sdcard").values)
        // A method the channel does not know answers with this error code instead of a success
        // value.
        assertEquals("Unknown method for the channel", activity.call("util", "diskSize", "/sdcard").error)
    }

    @Test
    fun gpxFileOpenedWithTheAppIsImported() {
        val track = File("src/test/resources/track.gpx").absoluteFile
        val uri = Uri.fromFile(track)
        val controller = launch(Intent(Intent.ACTION_VIEW, uri))
        // Subscribing only after launch still yields the launching file's event, with the uri
        // string as absolutePath and the file's text as content.
        val events = controller.get().listen("gpxImport")
        assertEquals(listOf(mapOf("absolutePath" to uri.toString(), "fileContent" to track.readText())), events)
        // The launching file is replayed once only; a new subscription takes the later imports.
        val later = controller.get().listen("gpxImport")

        // Later files arrive through onNewIntent; lines are rejoined with "\n".
        val crlf = File.createTempFile("track", ".gpx").apply { writeText("<gpx>\r\n</gpx>") }
        // Only a path extra is given, with no data uri, so the expected event has a null
        // absolutePath.
        controller.newIntent(Intent(Intent.ACTION_VIEW).putExtra("path", crlf.path))
        // A file inside the app's own filesDir must give an error event instead of its content.
        val inAppData = File(controller.get().filesDir, "track.gpx").apply { writeText("<gpx/>") }
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(inAppData)))
        // With neither a data uri nor a path extra, the third event is an error.
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        // Events arrive in intent order, each one map: absolutePath and fileContent on success, or
        // error alone.
        assertEquals(listOf(mapOf("absolutePath" to null, "fileContent" to "<gpx>\n</gpx>\n"),
                mapOf("error" to "Reading application data files is not allowed"),
                mapOf("error" to "Uri and path missing")), later)
    }
}
