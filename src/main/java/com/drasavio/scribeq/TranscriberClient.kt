/*
 * Builds a multipart/form-data POST with the model name, an optional prompt and the recording as a
 * WAV file. It sends the POST to the stored endpoint with a bearer key and returns the answer's
 * text field. Non-2xx statuses and answers without a readable text field become IOExceptions.
 * toWav puts the standard 44-byte RIFF header in front of 16 kHz mono 16-bit PCM.
 */
package com.drasavio.scribeq

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Sends a recording to an OpenAI-style transcription endpoint. */
object TranscriberClient {
    const val PREF_ENDPOINT = "pref_api_endpoint"
    const val PREF_API_KEY = "pref_api_key"
    const val DEFAULT_ENDPOINT = "https://api.openai.com/v1/audio/transcriptions"
    const val MODEL_STANDARD = "whisper-1"
    const val MODEL_MOBILITY = "gpt-4o-transcribe"

    fun transcribeBytesSync(context: Context, pcm: ByteArray, acousticMode: String, prompt: String): String {
        val prefs = SpeechConfigManager.getPrefs(context)
        val boundary = "scribe" + System.nanoTime()
        val body = ByteArrayOutputStream()
        // Writes a part's boundary line and headers. extra adds the file part's filename and
        // content type, and the caller then writes the value and its CRLF.
        fun part(name: String, extra: String = "") =
            body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"$extra\r\n\r\n".toByteArray())
        part("model")
        body.write(((if (acousticMode == SpeechConfigManager.MODE_MOBILITY) MODEL_MOBILITY else MODEL_STANDARD) + "\r\n").toByteArray())
        // A blank prompt, such as a single space, leaves the prompt part out.
        if (prompt.isNotBlank()) {
            part("prompt")
            body.write("$prompt\r\n".toByteArray())
        }
        part("file", "; filename=\"audio.wav\"\r\nContent-Type: audio/wav")
        body.write(toWav(pcm))
        body.write("\r\n--$boundary--\r\n".toByteArray())

        val conn = URL(prefs.getString(PREF_ENDPOINT, DEFAULT_ENDPOINT)).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 120_000
            // With no key stored, the header is just 'Bearer '.
            conn.setRequestProperty("Authorization", "Bearer " + prefs.getString(PREF_API_KEY, ""))
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            if (code !in 200..299) {
                val detail = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // Up to 200 characters of the error body go into the message, which is trimmed, so
                // an empty body leaves only e.g. 'HTTP 500'.
                throw IOException("HTTP $code ${detail.take(200)}".trim())
            }
            val answer = conn.inputStream.bufferedReader().use { it.readText() }
            return try {
                JSONObject(answer).getString("text")
            } catch (e: JSONException) {
                throw IOException("Unreadable response: ${answer.take(200)}")
            }
        } finally {
            conn.disconnect()
        }
    }

    /** 16 kHz mono 16-bit PCM behind a 44-byte RIFF header. */
    fun toWav(pcm: ByteArray): ByteArray =
        ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(ScribeService.SAMPLE_RATE).putInt(ScribeService.BYTES_PER_SECOND)
            .putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size).put(pcm)
            .array()
}
