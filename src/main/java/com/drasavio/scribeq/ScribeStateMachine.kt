/*
 * Holds the current scribe state and, on each transition, passes the matching wire string from
 * ScribeStateContract to the emitter callback.
 */
package com.drasavio.scribeq

/**
 * Minimal explicit state machine.
 * All state transitions go through this.
 */
class ScribeStateMachine(
    private val emitter: (String) -> Unit
) {
    enum class State { IDLE, RECORDING, TRANSCRIBING }

    var state: State = State.IDLE
        private set

    val isIdle: Boolean get() = state == State.IDLE
    val isRecording: Boolean get() = state == State.RECORDING
    val isTranscribing: Boolean get() = state == State.TRANSCRIBING

    /**
     * Any transition is accepted, including one to the same state, and each call emits once after
     * the state is updated.
     */
    fun transitionTo(next: State) {
        state = next
        emitter(getWireValue(next))
    }

    private fun getWireValue(state: State): String =
        when (state) {
            State.IDLE -> ScribeStateContract.STATE_IDLE
            State.RECORDING -> ScribeStateContract.STATE_RECORDING
            State.TRANSCRIBING -> ScribeStateContract.STATE_TRANSCRIBING
        }
}
