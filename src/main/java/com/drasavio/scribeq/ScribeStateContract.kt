/*
 * Defines the broadcast action, the extra key and the state strings used to publish scribe state;
 * isIdle returns false for null.
 */
package com.drasavio.scribeq

object ScribeStateContract {
    const val ACTION_STATE_CHANGED = "com.drasavio.scribeq.ACTION_SCRIBE_STATE_CHANGED"
    const val EXTRA_STATE = "state"

    const val STATE_IDLE = "IDLE"
    const val STATE_RECORDING = "RECORDING"
    const val STATE_TRANSCRIBING = "TRANSCRIBING"

    val ALL = listOf(STATE_IDLE, STATE_RECORDING, STATE_TRANSCRIBING)

    fun isIdle(state: String?): Boolean = state == STATE_IDLE
}
