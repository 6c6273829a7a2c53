/*
 * Checks the compass channel against Robolectric's shadow SensorManager, which pushes each built
 * event to every registered listener. The headings list collects what the channel sends: one value
 * per reading once both sensors have reported, smoothed after the filter alpha changes, and
 * nothing more after onCancel.
 */
package fi.jalravia.trabbbbent

import android.hardware.Sensor
import android.hardware.SensorManager

import io.flutter.plugin.common.EventChannel

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class CompassTest {
    @Test
    fun headingFollowsTheSensors() {
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        val accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
        val magnetometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_MAGNETIC_FIELD).build()
        // Both sensors are added before subscribing, so that getDefaultSensor finds them when
        // onListen registers.
        sensors.addSensor(accelerometer)
        sensors.addSensor(magnetometer)
        fun send(sensor: Sensor, vararg values: Float) =
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())

        val activity = launch().get()
        val headings = activity.listen("compass")
        // Lying flat, facing north, then east: the field points north and down.
        send(accelerometer, 0f, 0f, 9.81f)
        send(magnetometer, 0f, 22f, -40f)
        send(magnetometer, -22f, 0f, -40f)
        // The accelerometer event alone sends nothing, because a heading needs both vectors; the
        // two magnetometer events give the two headings.
        assertEquals(2, headings.size)
        assertEquals(0.0, headings[0] as Double, 0.5)
        assertEquals(90.0, headings[1] as Double, 0.5)

        // Half way back to north.
        activity.call("util", "setCompassFilterAlpha", 500)
        send(magnetometer, 0f, 22f, -40f)
        assertEquals(45.0, headings[2] as Double, 0.5)

        (activity.handlers["fi.jalravia.trabbbbent/compass"] as EventChannel.StreamHandler).onCancel(null)
        // onCancel has unregistered the listener, so this reading adds no heading.
        send(magnetometer, -22f, 0f, -40f)
        assertEquals(3, headings.size)
    }
}
