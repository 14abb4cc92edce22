package com.drasavio.scribeq

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The example of the README, left out of the test run: it dictates a 16 kHz mono 16-bit WAV file
 * (-Dwav) through the service, whose client talks to -Dendpoint.
 */
@RunWith(RobolectricTestRunner::class)
class DictateExample {
    @Test
    fun dictate() {
        val wav = File(System.getProperty("wav")).readBytes()
        val data = (12 until wav.size - 8).first { String(wav, it, 4, Charsets.ISO_8859_1) == "data" } + 8
        val samples = ShortArray((wav.size - data) / 2)
        ByteBuffer.wrap(wav, data, samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)

        val host = DictationHost(System.getProperty("endpoint"))
        host.dictate(samples)
        println("states: ${host.states}")
        println("feedback: ${host.feedback}")
        println("field: ${host.fieldText}")
    }
}
