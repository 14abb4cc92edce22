/*
 * Adds one dictation run to running totals of runs, failures, seconds and words in the usage_stats
 * preferences, then logs the run.
 */
package com.drasavio.scribeq

import android.content.Context

/** Running totals of dictation runs, kept in the app's preferences. */
object UsageTracker {
    const val PREFS_NAME = "usage_stats"
    const val KEY_RUNS = "runs"
    const val KEY_FAILURES = "failures"
    const val KEY_SECONDS = "seconds"
    const val KEY_WORDS = "words"

    @Synchronized
    fun record(context: Context, mode: String, durationSec: Float, transcript: String, success: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Blank pieces are skipped, so ' hello world ' counts 2 words and an empty transcript
        // counts 0.
        val words = transcript.split(Regex("\\s+")).count { it.isNotBlank() }
        // The read and the write happen under the object's lock, so concurrent calls in this
        // process do not lose counts.
        prefs.edit()
            .putInt(KEY_RUNS, prefs.getInt(KEY_RUNS, 0) + 1)
            .putInt(KEY_FAILURES, prefs.getInt(KEY_FAILURES, 0) + if (success) 0 else 1)
            .putFloat(KEY_SECONDS, prefs.getFloat(KEY_SECONDS, 0f) + durationSec)
            .putInt(KEY_WORDS, prefs.getInt(KEY_WORDS, 0) + words)
            .apply()
        ScribeLog.i("UsageTracker", "$mode run of ${durationSec}s, $words words, success=$success")
    }
}
