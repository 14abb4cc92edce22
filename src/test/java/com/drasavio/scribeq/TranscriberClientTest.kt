/*
 * Tests the multipart request that transcribeBytesSync sends to a local TestTranscriptionServer.
 * It also tests the IOExceptions for an error status or an unreadable answer.
 */
package com.drasavio.scribeq

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class TranscriberClientTest {
    private val server = TestTranscriptionServer()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = server.close()

    private fun transcribe(mode: String, prompt: String) =
        TranscriberClient.transcribeBytesSync(app, ByteArray(3200) { it.toByte() }, mode, prompt)

    @Test
    fun sendsTheWavPromptModeModelAndKey() {
        // commit writes synchronously, so the client reads these values.
        SpeechConfigManager.getPrefs(app).edit()
            .putString(TranscriberClient.PREF_ENDPOINT, server.endpoint)
            .putString(TranscriberClient.PREF_API_KEY, "sk-test")
            .commit()

        assertEquals("hello world", transcribe(SpeechConfigManager.MODE_MOBILITY, "Specialized vocabulary: Ktor."))
        val request = server.requests.single()
        // The server logs the Authorization header first, then the body.
        assertTrue(request.startsWith("Bearer sk-test\n"))
        assertTrue(request.contains("name=\"model\"\r\n\r\n${TranscriberClient.MODEL_MOBILITY}\r\n"))
        assertTrue(request.contains("name=\"prompt\"\r\n\r\nSpecialized vocabulary: Ktor.\r\n"))
        val wav = String(TranscriberClient.toWav(ByteArray(3200) { it.toByte() }), Charsets.ISO_8859_1)
        // The whole WAV part is matched byte for byte, together with its headers and closing CRLF.
        assertTrue(request.contains("filename=\"audio.wav\"\r\nContent-Type: audio/wav\r\n\r\n$wav\r\n"))

        // A blank prompt leaves the prompt part out, and standard mode picks MODEL_STANDARD.
        transcribe(SpeechConfigManager.MODE_STANDARD, " ")
        assertTrue(server.requests[1].contains("\r\n${TranscriberClient.MODEL_STANDARD}\r\n"))
        assertFalse(server.requests[1].contains("name=\"prompt\""))
    }

    @Test
    fun errorStatusAndUnreadableAnswerThrow() {
        SpeechConfigManager.getPrefs(app).edit().putString(TranscriberClient.PREF_ENDPOINT, server.endpoint).commit()
        server.status = 401
        server.answers = listOf("""{"error":"bad key"}""")
        // The error body is kept in the message after the status.
        assertEquals("HTTP 401 {\"error\":\"bad key\"}", assertThrows(IOException::class.java) { transcribe("standard", "") }.message)
        server.status = 200
        server.answers = listOf("<html>")
        // An HTML body has no JSON text field, so it is reported as unreadable.
        assertEquals("Unreadable response: <html>", assertThrows(IOException::class.java) { transcribe("standard", "") }.message)
    }
}
