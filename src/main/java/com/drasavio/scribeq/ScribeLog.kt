/*
 * Passes info and error messages unchanged to Android's Log under the caller's tag.
 */
package com.drasavio.scribeq

import android.util.Log

/** The app's log. */
object ScribeLog {
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
