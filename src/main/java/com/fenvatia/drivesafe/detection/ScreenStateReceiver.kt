/*
 * Counts screen-ons and unlocks from system broadcasts, plus app switches reported through
 * addAppSwitch, but only while the driving flag is set. Each counted event raises its own counter
 * and the combined touchCount, then passes the new total to the single listener. The caller owns
 * the order: register with a context, toggle setDriving as driving starts and stops, and call
 * unregister when done. Counters keep growing across driving changes until resetTouchCount clears
 * them. Screen-off events only update the screen flag and the log.
 */
package com.fenvatia.drivesafe.detection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.fenvatia.drivesafe.util.DebugLogger

/**
 * Lightweight BroadcastReceiver that listens for screen ON/OFF and user-present
 * (device unlock) events. App switches reported via [addAppSwitch] are counted
 * together with screen-ons and unlocks while driving.
 *
 * Call [register] / [unregister] from the service lifecycle.
 */
class ScreenStateReceiver : BroadcastReceiver() {

    /**
     * The listener gets the running combined total after the increment, not a per-event delta.
     */
    interface ScreenEventListener {
        /** Called on every counted screen-on, unlock or app switch while driving. */
        fun onScreenTouched(totalTouches: Int)
    }

    /**
     * Only one listener is held, and setListener replaces any earlier one; events counted before
     * one is set still raise the counters but are reported to nobody.
     */
    private var listener: ScreenEventListener? = null
    private var isScreenOn = true
    /**
     * Gates every counter, and it starts false, so nothing is counted until setDriving(true).
     */
    private var isDriving = false

    // Internal counters
    var screenOnCount: Int = 0
        private set
    var unlockCount: Int = 0
        private set

    /** Combined counter: screen-ons + unlocks + app switches while driving */
    var touchCount: Int = 0
        private set

    var appSwitchCount: Int = 0
        private set

    /**
     * Makes a second register call a no-op until unregister runs, and an unregister without a
     * prior register likewise does nothing.
     */
    private var isRegistered = false

    fun setListener(listener: ScreenEventListener) {
        this.listener = listener
    }

    /**
     * Changing the flag does not touch the counters, so stopping and resuming driving keeps adding
     * to the same totals.
     */
    fun setDriving(driving: Boolean) {
        val wasDriving = isDriving
        isDriving = driving
        if (wasDriving != driving) {
            DebugLogger.touch("setDriving($driving) — screenOn=$isScreenOn, touches=$touchCount (screenOn=$screenOnCount, unlocks=$unlockCount)")
        }
    }

    /**
     * A null intent or any other action matches no branch and is ignored.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_SCREEN_ON -> {
                isScreenOn = true
                if (isDriving) {
                    screenOnCount++
                    touchCount++
                    DebugLogger.touch("📱 SCREEN_ON during driving — screenOnCount=$screenOnCount, total=$touchCount")
                    // The listener is called after both increments: with 2 earlier unlocks, a
                    // screen-on leaves screenOnCount at 1 and reports 3.
                    listener?.onScreenTouched(touchCount)
                } else {
                    DebugLogger.touch("📱 SCREEN_ON (not driving, not counted)")
                }
            }

            Intent.ACTION_SCREEN_OFF -> {
                isScreenOn = false
                if (isDriving) {
                    DebugLogger.touch("📴 SCREEN_OFF during driving — good! (total touches=$touchCount)")
                } else {
                    DebugLogger.touch("📴 SCREEN_OFF (not driving)")
                }
            }

            // Waking and then unlocking while driving counts twice, one screen-on and one unlock,
            // so the total rises by 2.
            Intent.ACTION_USER_PRESENT -> {
                // User unlocked the device — strong signal they interacted with screen
                if (isDriving) {
                    unlockCount++
                    touchCount++
                    DebugLogger.touch("🔓 DEVICE UNLOCKED during driving — unlockCount=$unlockCount, total=$touchCount")
                    listener?.onScreenTouched(touchCount)
                } else {
                    DebugLogger.touch("🔓 DEVICE UNLOCKED (not driving, not counted)")
                }
            }
        }
    }

    /**
     * SCREEN_ON and SCREEN_OFF reach only receivers registered at runtime like this one;
     * RECEIVER_NOT_EXPORTED keeps other apps out but still lets system broadcasts in.
     */
    fun register(context: Context) {
        if (isRegistered) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        ContextCompat.registerReceiver(
            context,
            this,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        isRegistered = true
        DebugLogger.touch("✅ ScreenStateReceiver registered (listening for SCREEN_ON/OFF/USER_PRESENT)")
    }

    fun unregister(context: Context) {
        if (!isRegistered) return
        // The exception is swallowed so that isRegistered is still cleared.
        try {
            context.unregisterReceiver(this)
        } catch (e: IllegalArgumentException) {
            // Already unregistered
        }
        isRegistered = false
        DebugLogger.touch("ScreenStateReceiver unregistered")
    }

    /** Counts an app switch while driving. */
    fun addAppSwitch(appName: String) {
        // Switches made while not driving are dropped, not buffered for later.
        if (!isDriving) return
        appSwitchCount++
        touchCount++
        DebugLogger.touch("📲 APP SWITCH during driving → $appName — appSwitchCount=$appSwitchCount, total=$touchCount")
        listener?.onScreenTouched(touchCount)
    }

    /** Reset all counters. */
    fun resetTouchCount() {
        // The log records the values before they are zeroed.
        DebugLogger.touch("⏻ Resetting touch counters (was: total=$touchCount, screenOn=$screenOnCount, unlocks=$unlockCount, appSwitches=$appSwitchCount)")
        touchCount = 0
        screenOnCount = 0
        unlockCount = 0
        appSwitchCount = 0
    }
}
