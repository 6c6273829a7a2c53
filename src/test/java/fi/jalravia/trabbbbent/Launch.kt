/*
 * A manual run and not a check: it asserts nothing. It prints the sorted channel names and each
 * key and value of the gpxImport events that are waiting when it subscribes.
 */
package fi.jalravia.trabbbbent

import android.content.Intent
import android.net.Uri

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.File

/**
 * The start (see README): launches the app as Android would, with a VIEW intent for the file given
 * by -Dgpx, and plays the Dart side's part: lists the channels and prints what gpxImport sends.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val gpx = System.getProperty("gpx")
        // Without the gpx property the intent is null, which is a plain launch.
        val activity = launch(gpx?.let { Intent(Intent.ACTION_VIEW, Uri.fromFile(File(it).absoluteFile)) }).get()
        println("Channels: " + activity.handlers.keys.sorted().joinToString())
        for (event in activity.listen("gpxImport")) {
            (event as Map<*, *>).forEach { (key, value) -> println("$key: $value") }
        }
    }
}
