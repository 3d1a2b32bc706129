/*
 * Polls a condition for tests whose results come back through the main looper, throwing once the
 * time limit passes.
 */
package com.mirono

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, as Android would between events, until the condition holds. */
fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The pause gives worker threads time to progress between polls.
        Thread.sleep(10)
    }
}
