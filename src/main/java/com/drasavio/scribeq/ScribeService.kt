/*
 * Adds an overlay to the top-end corner as an accessibility service: a button, a level bar and a
 * hidden feedback text. Button taps drive dictation. The first tap takes exclusive transient audio
 * focus and starts Bluetooth SCO when that source is configured. It then starts a 16 kHz mono
 * 16-bit AudioRecord with a fresh pcmStream and launches a RecordingLoop thread. The second tap
 * moves to TRANSCRIBING and launches a TeardownTask thread. finalizeRecordingAndTranscribe
 * releases the recorder, then drops a too-short recording on the main thread or hands the PCM to a
 * TranscribeTask thread. Fields used across threads are volatile.
 */
package com.drasavio.scribeq

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.PixelFormat
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.concurrent.thread

/**
 * The app's start: Android connects it, and its floating button records speech, has it
 * transcribed and types the transcript into the focused field.
 */
class ScribeService : AccessibilityService() {
    @Volatile var audioRecord: AudioRecord? = null
    @Volatile var pcmStream: ByteArrayOutputStream? = null
    val handler = Handler(Looper.getMainLooper())
    @Volatile var wavelengthView: WavelengthView? = null
    /**
     * Assigned in onServiceConnected; onButtonTap can only run after that, because the button is
     * created there.
     */
    @Volatile lateinit var stateMachine: ScribeStateMachine

    private var button: Button? = null
    private var feedback: TextView? = null
    private var focusRequest: AudioFocusRequest? = null
    @Volatile private var usingSco = false

    public override fun onServiceConnected() {
        // Each state change is broadcast with the state as an extra; DictationHost collects these
        // broadcasts as its states list.
        stateMachine = ScribeStateMachine { state ->
            sendBroadcast(Intent(ScribeStateContract.ACTION_STATE_CHANGED).putExtra(ScribeStateContract.EXTRA_STATE, state))
        }
        // Child order matters: the button is at 0, the level bar at 1 and the feedback at 2, and
        // DictationHost reads them by index.
        val overlay = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        button = Button(this).apply {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_widget_signal, 0, 0, 0)
            setOnClickListener { onButtonTap() }
            overlay.addView(this)
        }
        wavelengthView = WavelengthView(this).also { overlay.addView(it, LinearLayout.LayoutParams(160, 24)) }
        feedback = TextView(this).apply { visibility = View.GONE; overlay.addView(this) }
        resetButton()
        // FLAG_NOT_FOCUSABLE keeps the overlay from taking input focus, so the field in the app
        // beneath stays focused for injectText.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.END }
        getSystemService(WindowManager::class.java)?.addView(overlay, params)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /**
     * Taps while neither isIdle nor isRecording holds, such as during transcription, do nothing.
     */
    private fun onButtonTap() {
        if (stateMachine.isIdle) {
            startRecording()
        } else if (stateMachine.isRecording) {
            stateMachine.transitionTo(ScribeStateMachine.State.TRANSCRIBING)
            button?.text = "Wait"
            thread(block = TeardownTask(SpeechConfigManager.getTeardownDelayMs(this), this))
        }
    }

    private fun startRecording() {
        val audioManager = getSystemService(AudioManager::class.java)
        focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE).build()
            .also { audioManager?.requestAudioFocus(it) }
        usingSco = SpeechConfigManager.getAudioSource(this) == SpeechConfigManager.AUDIO_SOURCE_BLUETOOTH
        if (usingSco) audioManager?.startBluetoothSco()
        val source = if (usingSco) MediaRecorder.AudioSource.VOICE_COMMUNICATION else MediaRecorder.AudioSource.MIC
        val minBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer is four times the larger of the reported minimum and 1024 bytes; a minimum of
        // 1280 gives 5120.
        val recorder = AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBufSize, 1024) * 4)
        pcmStream = ByteArrayOutputStream()
        audioRecord = recorder
        recorder.startRecording()
        stateMachine.transitionTo(ScribeStateMachine.State.RECORDING)
        button?.text = "Stop"
        thread(block = RecordingLoop(minBufSize, this))
    }

    fun finalizeRecordingAndTranscribe() {
        audioRecord?.release()
        audioRecord = null
        if (usingSco) getSystemService(AudioManager::class.java)?.stopBluetoothSco()
        val pcm = pcmStream?.toByteArray() ?: ByteArray(0)
        pcmStream = null
        // Duration in ms is bytes * 1000 / 32000, computed in Long; a 0.1 s tone of 3200 bytes
        // gives 100 ms.
        if (pcm.size * 1000L / BYTES_PER_SECOND < SpeechConfigManager.getMinRecordDurationMs(this)) {
            // Views and audio focus are handled on the main thread, and the return skips the
            // request entirely.
            handler.post {
                showFeedback("Recording too short", 2000)
                abandonExclusiveAudioFocus()
                resetLayout()
            }
            return
        }
        transcribeApi(pcm, false)
    }

    fun transcribeApi(pcm: ByteArray, isRetry: Boolean) {
        val wav = TranscriberClient.toWav(pcm)
        thread(block = TranscribeTask(SpeechConfigManager.getAcousticMode(this), isRetry, pcm, this, wav))
    }

    /**
     * Splits into slices of CHUNK_BYTES (30 s), with the last slice holding the rest. For 50 s,
     * 1,600,000 bytes, this gives 960,000 and 640,000 bytes; empty input gives an empty list.
     */
    fun splitPcmIntoChunks(pcm: ByteArray): List<ByteArray> =
        (pcm.indices step CHUNK_BYTES).map { pcm.copyOfRange(it, minOf(it + CHUNK_BYTES, pcm.size)) }

    fun showFeedback(msg: String, ms: Long) {
        ScribeLog.i(TAG, msg)
        val view = feedback ?: return
        view.text = msg
        view.visibility = View.VISIBLE
        // The delayed hide only acts while the view still shows this same message; the text itself
        // stays in the view.
        handler.postDelayed({ if (view.text == msg) view.visibility = View.GONE }, ms)
    }

    fun resetLayout() {
        stateMachine.transitionTo(ScribeStateMachine.State.IDLE)
        resetButton()
        wavelengthView?.updateAmplitude(0f)
    }

    private fun resetButton() {
        button?.text = "Dictate"
    }

    fun abandonExclusiveAudioFocus() {
        focusRequest?.let { getSystemService(AudioManager::class.java)?.abandonAudioFocusRequest(it) }
        focusRequest = null
    }

    fun injectText(text: String) {
        val field = rootInActiveWindow?.let { findFocusedEditable(it) }
        if (field == null) {
            showFeedback("No focused text field", 3000)
            return
        }
        // A field that shows its hint counts as empty, so the hint is not kept in the new text.
        val existing = if (field.isShowingHintText) "" else field.text?.toString().orEmpty()
        // A space is added only when the old text is non-empty and ends in non-whitespace: 'Note:'
        // plus 'hello world' gives 'Note: hello world'.
        val joined = if (existing.isEmpty() || existing.last().isWhitespace()) existing + text else "$existing $text"
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, joined)
        }
        // ACTION_SET_TEXT replaces the whole contents, which is why the old text is joined in
        // first.
        field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    /**
     * Searches depth-first in pre-order: a node is tested before its children, and the first match
     * in child order wins.
     */
    private fun findFocusedEditable(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        if (node.isFocused && node.isEditable) return node
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { findFocusedEditable(it) }?.let { return it }
        }
        return null
    }

    fun saveScribeData(wav: ByteArray, text: String) {
        File(filesDir, LAST_WAV).writeBytes(wav)
        File(filesDir, LAST_TRANSCRIPT).writeText(text)
    }

    companion object {
        private const val TAG = "ScribeService"
        const val SAMPLE_RATE = 16000
        const val BYTES_PER_SECOND = 32000
        const val CHUNK_BYTES = 30 * BYTES_PER_SECOND
        const val LAST_WAV = "last_recording.wav"
        const val LAST_TRANSCRIPT = "last_transcript.txt"
    }
}
