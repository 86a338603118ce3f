package net.selvorio.car_cam

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.sqrt

/**
 * Decides when the parked car has been disturbed.
 *
 * Keeps an exponential moving average of how often the gravity-subtracted
 * acceleration exceeds a threshold and fires once when that average climbs
 * over a trigger level, after a settle period following [start]. Isolated
 * spikes wash back out.
 */
class MotionWatch(context: Context, private val onMoved: () -> Unit) : SensorEventListener {

    private val sensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    // TYPE_LINEAR_ACCELERATION already has gravity stripped; fall back to
    // subtracting a low-pass of the plain accelerometer if the device lacks it.
    private val linear = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
    private val sensor = linear ?: sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val gravity = FloatArray(3)

    private var score = 0f
    private var since = 0L   // movement only counts from this time on
    private var fired = false

    fun start() {
        if (sensor == null) return  // no sensor: never trips
        score = 0f
        fired = false
        // Ignore readings during the settle period after arming.
        since = SystemClock.elapsedRealtime() + SETTLE_MS
        gravity.fill(0f)
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    fun stop() {
        // stop() does not reset the score or fired; start() does.
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(e: SensorEvent) {
        val ax: Float
        val ay: Float
        val az: Float
        if (linear != null) {
            ax = e.values[0]; ay = e.values[1]; az = e.values[2]
        } else {
            // Low-pass filter with roughly a 10-sample time constant. Gravity starts at zero, so
            // early samples see close to full gravity (about 9.8 m/s²) as motion; the settle
            // period hides this.
            for (i in 0..2) gravity[i] = 0.9f * gravity[i] + 0.1f * e.values[i]
            ax = e.values[0] - gravity[0]
            ay = e.values[1] - gravity[1]
            az = e.values[2] - gravity[2]
        }
        if (SystemClock.elapsedRealtime() < since) return
        val magnitude = sqrt(ax * ax + ay * ay + az * az)
        val bump = magnitude > THRESHOLD
        // A bump adds 0.03 to the score. Starting from 0, it takes 17 bumps in a row to pass 0.4,
        // since 0.97^17 ≈ 0.596.
        score = (1f - ALPHA) * score + (if (bump) ALPHA else 0f)

        // It fires only once until start() is called again.
        if (!fired && score > TRIGGER) {
            fired = true
            onMoved()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        // m/s² beyond which a sample counts as a bump at all (after gravity removal).
        private const val THRESHOLD = 0.5f
        // EMA weight of each sample.
        private const val ALPHA = 0.03f
        private const val TRIGGER = 0.4f
        // Delay after arming before movement counts.
        private const val SETTLE_MS = 15_000L
    }
}
