/*
 * Averages the most recent valid speed readings, dropping negative or unrealistically high ones.
 * Speed, km/h, driving and sample-count checks all read the same window. reset empties the window,
 * which brings the speed back to 0.
 */
package com.fenvatia.drivesafe.detection

import com.fenvatia.drivesafe.util.Constants

/**
 * Moving-average speed smoother over the last [windowSize] samples.
 *
 * Samples above 55.6 m/s or below 0 are ignored.
 */
class SpeedSmoother(private val windowSize: Int = Constants.SPEED_SMOOTH_SAMPLES) {

    private val samples = ArrayDeque<Float>(windowSize)

    fun addSample(rawSpeedMs: Float): Float {
        if (rawSpeedMs > Constants.SPEED_MAX_REALISTIC_MS || rawSpeedMs < 0f) return smoothedSpeed

        samples.addLast(rawSpeedMs)
        // With windowSize 3 holding 10, 12, 14, adding 20 evicts 10 and the average becomes about
        // 15.33.
        if (samples.size > windowSize) {
            samples.removeFirst()
        }

        return smoothedSpeed
    }

    val smoothedSpeed: Float
        get() {
            if (samples.isEmpty()) return 0f
            return samples.average().toFloat()
        }

    val smoothedSpeedKmh: Float
        get() = smoothedSpeed * 3.6f

    /**
     * A single sample can pass this check before hasEnoughSamples is true.
     */
    fun isDriving(): Boolean = smoothedSpeed >= Constants.SPEED_THRESHOLD_MS

    fun hasEnoughSamples(): Boolean = samples.size >= windowSize

    fun reset() = samples.clear()
}
