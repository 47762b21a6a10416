/*
 * Orders elements by ascending DrivingEvent timestamp; any non-DrivingEvent element makes the cast
 * throw ClassCastException.
 */
package com.fenvatia.drivesafe.service

import com.fenvatia.drivesafe.data.DrivingEvent

class DriveDetectionServiceEndCurrentSessionInlinedSortByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as DrivingEvent).timestamp, (b as DrivingEvent).timestamp)
}
