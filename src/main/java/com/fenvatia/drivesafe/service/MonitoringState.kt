/*
 * Names the three monitoring states: LISTENING, LEARNING and MONITORING.
 */
package com.fenvatia.drivesafe.service

enum class MonitoringState {
    LISTENING,
    LEARNING,
    MONITORING
}
