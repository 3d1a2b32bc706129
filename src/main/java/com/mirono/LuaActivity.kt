/*
 * Hosts the Lua scripts and gives them one way to report a failure: sendError writes the exception
 * to the log under the given title and shows it in a dialog the user dismisses.
 */
package com.mirono

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The activity that the Lua scripts run in and that the jobs of this library are handed.
 */
open class LuaActivity : AppCompatActivity() {

    /**
     * Shows the user the title and the exception's message, and logs the exception.
     */
    fun sendError(title: String, exception: Exception) {
        Log.e("LuaActivity", title, exception)
        // The message falls back to the exception's own string when the exception carries none, so
        // the dialog body is not left empty.
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(exception.message ?: exception.toString())
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
