/*
 * Runs end-to-end tests of ScribeService through DictationHost against a local
 * TestTranscriptionServer. The tests check the typed field, the broadcast states, the request
 * contents, audio-focus release, the saved files and the counters. They also cover the
 * short-recording, failure, filter, chunking and mobility paths.
 */
package com.drasavio.scribeq

import android.media.AudioManager
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ScribeServiceTest {
    private val server = TestTranscriptionServer()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = server.close()

    /**
     * A sine at amplitude 8000 with 16,000 samples per second: 1 s gives 32,000 PCM bytes, hence
     * the 44 + 32000 WAV length.
     */
    private fun tone(seconds: Double) = ShortArray((seconds * 16000).toInt()) { (sin(it / 5.0) * 8000).toInt().toShort() }

    /**
     * True when the last abandoned focus request is the very object that was last requested.
     */
    private fun focusReleased() = shadowOf(app.getSystemService(AudioManager::class.java))
        .run { lastAudioFocusRequest.audioFocusRequest === lastAbandonedAudioFocusRequest }

    @Test
    fun dictationTypesTheTranscriptIntoTheFocusedField() {
        SpeechConfigManager.addProperNoun(app, "Kotlin")
        val host = DictationHost(server.endpoint, "Note:")
        host.dictate(tone(1.0))

        // 'Note:' ends without whitespace, so a space is inserted.
        assertEquals("Note: hello world", host.fieldText.toString())
        assertEquals(listOf("RECORDING", "TRANSCRIBING", "IDLE"), host.states)
        val request = server.requests.single()
        assertTrue(request.contains("RIFF") && request.contains("WAVEfmt "))
        assertTrue(request.contains("Specialized vocabulary: Kotlin.") && request.contains(TranscriberClient.MODEL_STANDARD))
        assertTrue(focusReleased())
        assertEquals("hello world", File(app.filesDir, ScribeService.LAST_TRANSCRIPT).readText())
        assertEquals(44 + 32000, File(app.filesDir, ScribeService.LAST_WAV).length())
        assertEquals("hello world", JSONArray(File(app.filesDir, HistoryManager.FILE_NAME).readText()).getJSONObject(0).getString("text"))
        val usage = app.getSharedPreferences(UsageTracker.PREFS_NAME, 0)
        assertEquals(1, usage.getInt(UsageTracker.KEY_RUNS, 0))
        assertEquals(2, usage.getInt(UsageTracker.KEY_WORDS, 0))
    }

    @Test
    fun tooShortRecordingSendsNothing() {
        val host = DictationHost(server.endpoint)
        // 0.1 s is 3200 bytes, or 100 ms, which the test expects to fall under the configured
        // minimum.
        host.dictate(tone(0.1))

        assertTrue(server.requests.isEmpty())
        assertEquals("Recording too short", host.feedback)
        assertEquals("IDLE", host.states.last())
        assertNull(host.fieldText)
    }

    @Test
    fun failedOrFilteredTranscriptsShowFeedbackAndReturnToIdle() {
        val host = DictationHost(server.endpoint)
        // The host is reused, so each case clears the logged requests first and checks
        // states.last().
        fun check(status: Int, answers: List<String>, seconds: Double, message: String) {
            server.status = status
            server.answers = answers
            server.requests.clear()
            host.dictate(tone(seconds))
            assertEquals(message, host.feedback)
            assertEquals("IDLE", host.states.last())
            assertTrue(focusReleased())
        }
        check(500, listOf("{}"), 1.0, "Error: HTTP 500 {}")
        check(200, listOf("""{"text":""}"""), 1.0, "Error: Empty response")
        // ' Thank you. ', once trimmed and lowercased, is in the default hallucination list. A 50
        // s recording answered 'thank' then 'you' is expected to end as 'Silence ignored'.
        check(200, listOf("""{"text":" Thank you. "}"""), 1.0, "Empty transcript")
        check(200, listOf("""{"text":"thank"}""", """{"text":"you"}"""), 50.0, "Silence ignored")
        assertNull(host.fieldText)
    }

    @Test
    fun longRecordingsAreSentInChunksExceptInMobilityMode() {
        val host = DictationHost(server.endpoint)
        // 50 s is 1,600,000 bytes, two chunks of 960,000 and 640,000, so there are two requests
        // whose answers are joined.
        host.dictate(tone(50.0))
        assertEquals(2, server.requests.size)
        assertEquals("hello world hello world", host.fieldText.toString())

        server.requests.clear()
        // 40 s is 1,280,000 bytes. The test expects one full pass answered with ellipses only,
        // then a two-chunk retry. Both retry requests get the last answer, 'hello'.
        server.answers = listOf("""{"text":"... ... ..."}""", """{"text":"hello"}""")
        host.dictate(tone(40.0))
        assertEquals(3, server.requests.size)
        assertEquals("hello hello", host.fieldText.toString())

        server.requests.clear()
        SpeechConfigManager.setAcousticMode(app, SpeechConfigManager.MODE_MOBILITY)
        // The requests were cleared, so the single mobility request gets answers[0], the ellipses,
        // and the run ends as 'Empty transcript'.
        host.dictate(tone(50.0))
        assertTrue(server.requests.single().contains(TranscriberClient.MODEL_MOBILITY))
        assertEquals("Empty transcript", host.feedback)
    }
}
