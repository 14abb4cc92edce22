/*
 * Runs ScribeService under Robolectric against a given endpoint. init stores the endpoint and
 * connects the service. It also gives the service an active window whose root holds one focused
 * editable field, and that field records any text set on it in fieldText. Finally, init finds the
 * overlay window. dictate serves the samples through ShadowAudioRecord, taps the button, waits
 * until every sample is read, taps again and waits for idle. TestTranscriptionServer is a local
 * HTTP endpoint that logs each request and answers from a list.
 */
package com.drasavio.scribeq

import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * The host's and the user's part of a dictation: Android creates and connects the service, the
 * active window has a focused editable field, the microphone hears the given samples, and the
 * overlay button is tapped twice.
 */
class DictationHost(endpoint: String, existingText: String = "") {
    val app = RuntimeEnvironment.getApplication()
    val service: ScribeService = Robolectric.buildService(ScribeService::class.java).create().get()
    var fieldText: CharSequence? = null
    private val overlay: LinearLayout

    init {
        // commit writes synchronously, so the endpoint is stored before the service uses it.
        SpeechConfigManager.getPrefs(app).edit().putString(TranscriberClient.PREF_ENDPOINT, endpoint).commit()
        // Robolectric's create() runs onCreate only, so the connection callback is called here by
        // hand.
        service.onServiceConnected()
        val field = AccessibilityNodeInfo.obtain().apply {
            isFocused = true
            isEditable = true
            text = existingText
        }
        shadowOf(field).setOnPerformActionListener { action, args ->
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                fieldText = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
            }
            // Every action reports success.
            true
        }
        val root = AccessibilityNodeInfo.obtain()
        shadowOf(root).addChild(field)
        shadowOf(service).setRootInActiveWindow(root)
        shadowOf(Looper.getMainLooper()).idle()
        val windowManager = service.getSystemService(WindowManager::class.java)
        // single() also checks that exactly one window, the overlay, was added.
        overlay = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.single() as LinearLayout
    }

    /**
     * Holds every matching broadcast in order, so states from repeated dictations on one host pile
     * up and the tests check last().
     */
    val states: List<String?>
        get() = shadowOf(app).broadcastIntents
            .filter { it.action == ScribeStateContract.ACTION_STATE_CHANGED }
            .map { it.getStringExtra(ScribeStateContract.EXTRA_STATE) }

    /**
     * Reads the text even after showFeedback has hidden the view, because hiding leaves the text
     * in place.
     */
    val feedback: String get() = (overlay.getChildAt(2) as TextView).text.toString()

    fun dictate(samples: ShortArray) {
        val heard = AtomicInteger()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                // Serves at most what is left, so any read after the last sample returns 0.
                val n = minOf(size, samples.size - heard.get())
                samples.copyInto(data, offset, heard.get(), heard.get() + n)
                return n.also { heard.addAndGet(n) }
            }
        })
        val button = overlay.getChildAt(0)
        button.performClick()
        waitFor { heard.get() == samples.size }
        button.performClick()
        waitFor { service.stateMachine.isIdle }
    }

    /**
     * Polls every 10 ms for up to 60 s, running main-looper work each time, and throws
     * IllegalStateException on timeout.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "dictation timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}

/** A transcription endpoint inside the test on 127.0.0.1: it keeps each request and answers in turn. */
class TestTranscriptionServer : AutoCloseable {
    /**
     * ISO-8859-1 maps each byte to one char, so WAV bytes can be compared as a string.
     */
    val requests = CopyOnWriteArrayList<String>()
    @Volatile var status = 200
    @Volatile var answers = listOf("""{"text":"hello world"}""")
    /**
     * Port 0 takes a free port; endpoint reads the one chosen.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/audio/transcriptions") { exchange ->
            requests += exchange.requestHeaders.getFirst("Authorization") + "\n" +
                String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
            // Request n gets answers[n-1], and later requests repeat the last answer; with one
            // answer, every request gets it.
            val out = answers[minOf(requests.size, answers.size) - 1].toByteArray()
            exchange.sendResponseHeaders(status, out.size.toLong())
            exchange.responseBody.use { it.write(out) }
        }
        start()
    }
    val endpoint get() = "http://127.0.0.1:${server.address.port}/v1/audio/transcriptions"

    override fun close() = server.stop(0)
}
