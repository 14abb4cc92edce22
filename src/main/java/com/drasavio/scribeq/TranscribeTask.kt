/*
 * Runs one transcription of a finished recording. It splits the PCM into chunks when needed, sends
 * each chunk to TranscriberClient, filters and assembles the text, records usage, and then posts
 * the outcome to the service handler. Failures and empty results show feedback, while success
 * saves the WAV with the transcript and injects the text. Every ending path posted to the handler
 * releases audio focus and resets the layout, except collapse recovery, which hands the same PCM
 * back to transcribeApi as a retry.
 */
package com.drasavio.scribeq

import android.util.Log

internal class TranscribeTask(
    private val acousticMode: String,
    private val isRetry: Boolean,
    private val pcm: ByteArray,
    private val service: ScribeService,
    private val wav: ByteArray,
) : () -> Unit {

    override fun invoke() {
        try {
            // Skip chunking for Mobility mode
            val chunks = if (acousticMode == SpeechConfigManager.MODE_MOBILITY) {
                listOf(pcm)
            } else if (isRetry || pcm.size > 1440000) {
                service.splitPcmIntoChunks(pcm)
            } else {
                listOf(pcm)
            }

            val prompt = SpeechConfigManager.buildInitialPrompt(service)

            val transcripts = mutableListOf<String>()
            var chunkFailed = false
            var lastError = "Transcription error"

            for ((index, chunkPcm) in chunks.withIndex()) {
                try {
                    val raw = TranscriberClient.transcribeBytesSync(service, chunkPcm, acousticMode, prompt)
                    if (raw.isNotBlank()) {
                        // Hallucinated or unusable chunks are dropped without failing the run, so
                        // the assembled transcript can still end up blank.
                        if (!SpeechConfigManager.isHallucination(service, raw) &&
                            TranscriptAssembler.isUsableChunk(raw)) {
                            transcripts.add(raw.trim())
                        }
                    } else {
                        // Blank response counts as a failure and stops processing further chunks
                        chunkFailed = true
                        lastError = "Empty response"
                        break
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error processing chunk $index: ${e.message}", e)
                    chunkFailed = true
                    lastError = e.message ?: "Processing error"
                    break
                }
            }

            // Duration is computed from the full PCM rather than from the chunks that succeeded,
            // so failed runs still report the whole length.
            val durationSec = pcm.size / ScribeService.BYTES_PER_SECOND.toFloat()

            // Any failed chunk discards the transcripts already collected; usage is logged with an
            // empty transcript and success set to false.
            if (chunkFailed) {
                // Record failure
                UsageTracker.record(service, acousticMode, durationSec, "", false)
                service.handler.post {
                    service.showFeedback("Error: $lastError", 3000)
                    service.abandonExclusiveAudioFocus()
                    service.resetLayout()
                }
                return
            }

            val finalTranscript = TranscriptAssembler.assemble(transcripts)

            // Detect ellipsis collapse in single-pass output and auto-recover via a chunked recovery pass
            if (TranscriptAssembler.needsCollapseRecovery(
                    transcript = finalTranscript,
                    isMobility = acousticMode == SpeechConfigManager.MODE_MOBILITY,
                    isRetry = isRetry,
                    chunkCount = chunks.size,
                    pcmSize = pcm.size,
                )
            ) {
                Log.i(TAG, "Detected ellipsis collapse in single-pass output. Automatically triggering chunked recovery pass...")
                // The recovery pass reruns the same PCM with isRetry true, which forces chunking
                // on the non-Mobility branch above. This task then returns without releasing focus
                // or resetting the layout.
                service.transcribeApi(pcm, true)
                return
            }

            // A transcript counts as successful only when it is non-blank and is not judged a
            // hallucination as a whole, even though each chunk already passed filtering.
            val success = finalTranscript.isNotBlank() &&
                !SpeechConfigManager.isHallucination(service, finalTranscript)

            // Record usage analytics
            UsageTracker.record(service, acousticMode, durationSec, finalTranscript, success)

            if (success) {
                // Record history
                HistoryManager.record(service, acousticMode, durationSec, finalTranscript)

                service.handler.post {
                    try {
                        // Saving runs before injection, so an exception while saving skips
                        // injecting; the finally block still releases focus and resets the layout.
                        service.saveScribeData(wav, finalTranscript)
                        service.injectText(finalTranscript)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error injecting text: ${e.message}", e)
                    } finally {
                        service.abandonExclusiveAudioFocus()
                        service.resetLayout()
                    }
                }
            } else {
                service.handler.post {
                    // The feedback text separates a whole-transcript hallucination from a blank
                    // result.
                    val msg = if (finalTranscript.isNotBlank() &&
                        SpeechConfigManager.isHallucination(service, finalTranscript)
                    ) "Silence ignored" else "Empty transcript"
                    service.showFeedback(msg, 3000)
                    service.abandonExclusiveAudioFocus()
                    service.resetLayout()
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Transcription pipeline error: ${e.message}", e)
            service.handler.post {
                service.showFeedback("Error: ${e.message}", 3000)
                service.abandonExclusiveAudioFocus()
                service.resetLayout()
            }
        }
    }

    private companion object {
        const val TAG = "ScribeService"
    }
}
