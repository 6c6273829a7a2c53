/*
 * Turns accelerometer and magnetometer readings into a compass heading for an event channel sink.
 * onListen stores the sink and registers one listener for both sensors. Each reading updates its
 * own filtered vector. Once both vectors exist, getRotationMatrix and getOrientation give the
 * azimuth, which is shifted into 0 until 360. onCancel unregisters the listener and drops the
 * sink, and setFilterAlpha changes the weight that later readings get.
 */
package i.a.a

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import io.flutter.plugin.common.EventChannel

/**
 * Streams the compass heading in degrees (0 until 360) from the accelerometer and the magnetic
 * field sensor, each low-pass filtered with the filter alpha.
 */
class a(context: Context) : EventChannel.StreamHandler {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * At 1.0 each reading replaces the filtered value whole, so there is no smoothing; at 0.5 a
     * value moves half way, e.g. from -22 toward 0 gives -11.
     */
    private var alpha = 1.0
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null
    private var events: EventChannel.EventSink? = null

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                gravity = filter(gravity, event.values)
            } else {
                geomagnetic = filter(geomagnetic, event.values)
            }
            val rotation = FloatArray(9)
            // The elvis returns leave the handler until both sensors have reported at least once.
            if (SensorManager.getRotationMatrix(rotation, null, gravity ?: return, geomagnetic ?: return)) {
                val orientation = SensorManager.getOrientation(rotation, FloatArray(3))
                // The azimuth comes in radians from -pi to pi; adding 360 before the modulo maps
                // -90 degrees to 270 and leaves 90 as 90.
                events?.success((Math.toDegrees(orientation[0].toDouble()) + 360) % 360)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    // The first reading is taken as it is.
    private fun filter(filtered: FloatArray?, reading: FloatArray) =
        filtered?.let { FloatArray(3) { i -> (it[i] + alpha * (reading[i] - it[i])).toFloat() } } ?: reading.copyOf(3)

    override fun onListen(data: Any?, events: EventChannel.EventSink?) {
        this.events = events
        for (type in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)) {
            sensorManager.registerListener(listener, sensorManager.getDefaultSensor(type), SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onCancel(data: Any?) {
        sensorManager.unregisterListener(listener)
        events = null
    }

    /**
     * Applies from the next reading of either sensor; vectors already filtered keep their values.
     */
    fun setFilterAlpha(alpha: Double) {
        this.alpha = alpha
    }
}
