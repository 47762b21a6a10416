package com.fenvatia.drivesafe.overlay

import android.content.Context

/**
 * Holds the driving overlay's state for the service. The service shows no overlay popup
 * (driving status goes to the notification), so nothing is ever shown.
 */
class OverlayManager(context: Context) {

    private var passengerCallback: (() -> Unit)? = null

    var isShowing = false
        private set

    fun setPassengerCallback(callback: () -> Unit) {
        passengerCallback = callback
    }

    fun hide() {
        isShowing = false
    }
}
