package com.fenvatia.drivesafe.detection

/**
 * Represents the current detection state about who is driving.
 */
enum class DriverStatus {
    /**
     * Also returned whenever not driving, and posted on a session reset.
     */
    UNKNOWN,           // Not enough data yet
    DRIVER_CONFIRMED,  // User is driving the car
    DRIVER_LIKELY,     // Probably the user
    AMBIGUOUS,         // Not sure yet
    PASSENGER          // User is not driving
}
