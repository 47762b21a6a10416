package com.fenvatia.drivesafe

import com.fenvatia.drivesafe.data.DrivingEvent
import java.util.Comparator

// Orders driving events by timestamp, ascending.
class EventTimestampComparator<T> : Comparator<T> {
    /**
     * Both arguments are cast to DrivingEvent, so any other element type throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as DrivingEvent).timestamp, (b as DrivingEvent).timestamp)
}
