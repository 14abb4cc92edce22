/*
 * Sleeps teardownDelay milliseconds, then stops the service's recorder even if the sleep was
 * interrupted, which ends the recording loop.
 */
package com.drasavio.scribeq

internal class TeardownTask(
    private val teardownDelay: Long,
    private val service: ScribeService,
) : () -> Unit {

    override fun invoke() {
        try {
            Thread.sleep(teardownDelay)
        } catch (_: Exception) {}
        service.audioRecord?.stop()
    }
}
