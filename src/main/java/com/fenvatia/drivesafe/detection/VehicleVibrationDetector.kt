package com.fenvatia.drivesafe.detection

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.fenvatia.drivesafe.util.DebugLogger

/**
 * Detects vehicle vibrations from the phone's accelerometer.
 *
 * Detection strategy:
 * 1. Collect accelerometer samples in windows of 3 seconds
 * 2. Compute standard deviation of acceleration magnitude over a window
 * 3. Count zero-crossings (signal direction changes) per second
 * 4. A window counts as vehicle-like when std_dev is within 0.15-3.5 m/s² AND
 *    the zero-crossing rate is at least 15/sec
 * 5. When both thresholds are met for 2+ consecutive windows → vehicle detected
 *
 * This is a GUI-independent "is the phone in a moving vehicle?" signal.
 */
class VehicleVibrationDetector(context: Context) : SensorEventListener {

    companion object {
        private const val TAG = "VibrationDetector"

        /** Time window for each analysis cycle (ms) */
        private const val WINDOW_MS = 3000L

        /** Minimum std_dev of acceleration magnitude for vehicle vibration (m/s²) */
        private const val MIN_STD_DEV = 0.15f

        /** Maximum std_dev of acceleration magnitude for vehicle vibration (m/s²) */
        private const val MAX_STD_DEV = 3.5f

        /** Minimum zero-crossing rate (crossings per second) for vehicle vibration */
        private const val MIN_ZERO_CROSS_RATE = 15.0f

        /** Number of consecutive vehicle-positive windows needed */
        private const val CONFIRMATIONS_NEEDED = 2

        /** Minimum samples needed to do a window analysis */
        private const val MIN_SAMPLES_FOR_ANALYSIS = 80

        /** Cooldown after reaching vehicle state (don't re-trigger) */
        private const val COOLDOWN_MS = 10000L
    }

    interface VibrationListener {
        fun onVehicleVibrationDetected(isVehicle: Boolean, confidence: Float)
    }

    private var listener: VibrationListener? = null
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null on devices without an accelerometer; startDetection() then returns without listening.
     */
    private val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    // Windowed sample collection
    private val magnitudeSamples = mutableListOf<Float>()
    private var windowStartTime = 0L
    private var lastAnalysisTime = 0L

    // State machine
    private var isVehicleDetected = false
    private var consecutiveVehicleWindows = 0
    private var consecutiveNonVehicleWindows = 0

    // Gravity estimate for high-pass filtering.
    // Uses a slow-moving average (low-pass) and subtracts it, leaving dynamic accel.
    // Tracks slow phone reorientation without biasing vibration detection.
    private var gravityMagnitude = SensorManager.GRAVITY_EARTH // ~9.81 m/s²

    fun setListener(l: VibrationListener) { listener = l }

    /** True when vehicle vibration pattern has been confirmed */
    fun isVehicle(): Boolean = isVehicleDetected

    // ── Lifecycle ──

    fun startDetection() {
        if (isListening) return
        if (accelerometer == null) {
            DebugLogger.serviceWarn("VibrationDetector: No accelerometer sensor available")
            return
        }
        isListening = true
        // Counters and samples are cleared, but gravityMagnitude carries over from any earlier
        // run.
        isVehicleDetected = false
        consecutiveVehicleWindows = 0
        consecutiveNonVehicleWindows = 0
        magnitudeSamples.clear()
        windowStartTime = System.currentTimeMillis()
        lastAnalysisTime = 0L

        // SENSOR_DELAY_GAME is nominally 20 ms, about 150 samples per 3 s window; 80 samples needs
        // only about 27 Hz.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)
        DebugLogger.service("VibrationDetector: Started accelerometer listening")
    }

    fun stopDetection() {
        if (!isListening) return
        isListening = false
        // isVehicleDetected is kept, so isVehicle() still reports the last state after stopping.
        sensorManager.unregisterListener(this)
        magnitudeSamples.clear()
        DebugLogger.service("VibrationDetector: Stopped — wasVehicle=$isVehicleDetected")
    }

    private var isListening = false

    // ── Accelerometer callback ──

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return

        // Wall-clock time also drives the cooldown. Once a vehicle is detected, samples within 10
        // s of the last analysis are dropped, so windows are analysed roughly every 13 s.
        val now = System.currentTimeMillis()

        // Don't re-trigger too frequently after detection
        if (isVehicleDetected && now - lastAnalysisTime < COOLDOWN_MS) return

        // High-pass filter: remove gravity component
        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]

        // Magnitude ignores orientation and sits near 9.81 at rest. The 0.02 weight in the gravity
        // update gives a time constant of about 50 samples, roughly 1 s at 50 Hz.
        val magnitude = kotlin.math.sqrt(x * x + y * y + z * z)

        // Slow-moving gravity estimate
        gravityMagnitude = gravityMagnitude * 0.98f + magnitude * 0.02f

        // Dynamic (high-frequency) component: what remains after removing gravity
        val dynamicMagnitude = magnitude - gravityMagnitude
        if (magnitudeSamples.isEmpty()) windowStartTime = now  // a window starts at its first sample, not before a cooldown
        magnitudeSamples.add(dynamicMagnitude)

        // Check if window elapsed
        if (now - windowStartTime >= WINDOW_MS && magnitudeSamples.size >= MIN_SAMPLES_FOR_ANALYSIS) {
            // Analysis needs both 3 s elapsed and 80 samples; with fewer samples the window keeps
            // growing past 3 s.
            analyzeWindow()
            magnitudeSamples.clear()
            windowStartTime = now
            // Anchors the cooldown checked at the top of onSensorChanged.
            lastAnalysisTime = now
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    // ── Window analysis ──

    private fun analyzeWindow() {
        val samples = magnitudeSamples.toFloatArray()
        val n = samples.size
        if (n < MIN_SAMPLES_FOR_ANALYSIS) return

        // 1. Standard deviation of dynamic acceleration
        val mean = samples.average().toFloat()
        // Population variance: divides by n.
        val variance = samples.map { (it - mean) * (it - mean) }.average().toFloat()
        val stdDev = kotlin.math.sqrt(variance)

        // 2. Zero-crossing rate (crossings per second)
        // A sign change between consecutive samples = one crossing
        var zeroCrossings = 0
        for (i in 1 until n) {
            // A sample of exactly zero counts as positive.
            val prevPositive = samples[i - 1] >= 0
            val currPositive = samples[i] >= 0
            if (prevPositive != currPositive) zeroCrossings++
        }
        // Divides by the nominal 3 s, not the actual span; 45 crossings give 15/s, the minimum
        // accepted.
        val durationSec = WINDOW_MS / 1000.0f
        val zeroCrossRate = zeroCrossings / durationSec

        // 3. Apply thresholds
        val stdDevOk = stdDev in MIN_STD_DEV..MAX_STD_DEV
        val zeroCrossOk = zeroCrossRate >= MIN_ZERO_CROSS_RATE
        val vehicleWindow = stdDevOk && zeroCrossOk

        // Hysteresis: two vehicle windows in a row to enter, three non-vehicle windows to leave.
        // One opposite window resets the other count.
        if (vehicleWindow) {
            consecutiveVehicleWindows++
            consecutiveNonVehicleWindows = 0
        } else {
            consecutiveNonVehicleWindows++
            consecutiveVehicleWindows = 0
        }

        // State transitions
        if (consecutiveVehicleWindows >= CONFIRMATIONS_NEEDED && !isVehicleDetected) {
            isVehicleDetected = true
            // The counter rises by one per window, and detection fires the first time it reaches
            // 2. With these constants confidence is 2/3 ≈ 0.67.
            val confidence = (consecutiveVehicleWindows.toFloat() / (CONFIRMATIONS_NEEDED + 1)).coerceAtMost(1.0f)
            DebugLogger.service("VibrationDetector: 🚗 VEHICLE DETECTED — stdDev=${"%.3f".format(stdDev)} zcRate=${"%.1f".format(zeroCrossRate)}/s confidence=${"%.0f".format(confidence * 100)}%")
            listener?.onVehicleVibrationDetected(true, confidence)
        } else if (consecutiveNonVehicleWindows >= CONFIRMATIONS_NEEDED + 1 && isVehicleDetected) {
            isVehicleDetected = false
            DebugLogger.service("VibrationDetector: 🚶 Vehicle vibration LOST — stdDev=${"%.3f".format(stdDev)} zcRate=${"%.1f".format(zeroCrossRate)}/s")
            listener?.onVehicleVibrationDetected(false, 0f)
        }

        // Per-window debug log
        val statusEmoji = if (vehicleWindow) "🚗" else "·"
        DebugLogger.gps("VibrationDetector: $statusEmoji stdDev=${"%.3f".format(stdDev)} zcRate=${"%.1f".format(zeroCrossRate)}/s samples=$n confirmed=$isVehicleDetected (consec=${consecutiveVehicleWindows})")
    }

    /**
     * Keeps listening and keeps the gravity estimate; the listener is not told if a detected
     * vehicle is cleared.
     */
    fun reset() {
        isVehicleDetected = false
        consecutiveVehicleWindows = 0
        consecutiveNonVehicleWindows = 0
        magnitudeSamples.clear()
        windowStartTime = System.currentTimeMillis()
    }
}
