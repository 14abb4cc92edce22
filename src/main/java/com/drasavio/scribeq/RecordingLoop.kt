/*
 * Runs on a recording thread. It pulls 16-bit samples from the service's AudioRecord while the
 * recorder is recording, writes them as little-endian bytes to the service's PCM stream, and posts
 * throttled loudness levels to the wavelength view through the service handler. Once the loop
 * ends, it drains leftover samples with non-blocking reads. Its finally block then calls
 * finalizeRecordingAndTranscribe, but only if the state machine already reports transcribing.
 */
package com.drasavio.scribeq

import android.media.AudioRecord
import android.util.Log

internal class RecordingLoop(
    private val minBufSize: Int,
    private val service: ScribeService,
) : () -> Unit {

    override fun invoke() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        val readChunkSize = maxOf(minBufSize, 1024)
        // minBufSize counts bytes and each sample takes two, so the buffer holds that many bytes
        // of audio. A minBufSize of 3584 gives 1792 samples, and anything under 1024 bytes is
        // raised to 512 samples.
        val buf = ShortArray(readChunkSize / 2)
        var lastUiUpdate = 0L

        try {
            // The recording state is re-read on each pass, so stopping the recorder elsewhere ends
            // the loop once the current read returns.
            while (service.audioRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                val ar = service.audioRecord ?: break
                val n = ar.read(buf, 0, buf.size)
                if (n > 0) {
                    // Convert samples to little-endian PCM bytes and accumulate signal energy
                    val byteBuf = ByteArray(n * 2)
                    var sum = 0.0
                    for (i in 0 until n) {
                        val s = buf[i]
                        byteBuf[i * 2] = (s.toInt() and 0xFF).toByte()
                        byteBuf[i * 2 + 1] = ((s.toInt() shr 8) and 0xFF).toByte()
                        sum += (s * s).toDouble()
                    }
                    service.pcmStream?.write(byteBuf, 0, byteBuf.size)

                    // Throttle wavelength amplitude updates to roughly 30 per second (~33ms)
                    val now = System.currentTimeMillis()
                    if (now - lastUiUpdate > 33) {
                        lastUiUpdate = now
                        val rms = Math.sqrt(sum / n)
                        // RMS is scaled against a full scale of 8000, so an RMS of 4000 gives 0.5
                        // and anything above 8000 clamps to 1.
                        val amp = (rms / 8000.0).toFloat().coerceIn(0f, 1f)
                        service.handler.post {
                            service.wavelengthView?.updateAmplitude(amp)
                        }
                    }
                } else if (n == 0) {
                    // No samples read, yield CPU briefly to avoid spinning on 0-byte polls
                    Thread.sleep(10)
                } else {
                    Log.e(TAG, "AudioRecord hardware read error code: $n")
                    // Negative values are AudioRecord error codes; the loop stops here, but the
                    // drain and finally steps still run.
                    break
                }
            }
            // Buffer drain cleanup — non-critical, errors here are only logged
            try {
                var draining = true
                var drainCount = 0
                // Draining is capped at 50 non-empty reads, and it also ends on the first
                // non-blocking read that returns zero or less, or when the recorder is null.
                while (draining && service.audioRecord != null && drainCount < 50) {
                    val an = service.audioRecord?.read(buf, 0, buf.size, AudioRecord.READ_NON_BLOCKING) ?: 0
                    if (an > 0) {
                        val byteBuf = ByteArray(an * 2)
                        for (i in 0 until an) {
                            byteBuf[i * 2] = (buf[i].toInt() and 0xFF).toByte()
                            byteBuf[i * 2 + 1] = ((buf[i].toInt() shr 8) and 0xFF).toByte()
                        }
                        service.pcmStream?.write(byteBuf, 0, byteBuf.size)
                        drainCount++
                    } else {
                        draining = false
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Buffer drain non-critical: ${e.message}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Audio recording thread error: ${e.message}")
        } finally {
            // Finalize and transcribe once the recording thread ends.
            if (service.stateMachine.isTranscribing) {
                service.finalizeRecordingAndTranscribe()
            }
        }
    }

    private companion object {
        const val TAG = "ScribeService"
    }
}
