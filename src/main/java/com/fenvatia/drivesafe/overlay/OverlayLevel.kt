/*
 * Names the overlay levels, from NONE up to EMERGENCY_UNLOCK.
 */
package com.fenvatia.drivesafe.overlay

enum class OverlayLevel {
    NONE,               // No overlay shown
    INDICATOR,
    BANNER,
    PARTIAL,
    FULL,
    EMERGENCY_UNLOCK
}
