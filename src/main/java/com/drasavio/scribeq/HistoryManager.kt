/*
 * Keeps up to MAX_ENTRIES transcripts as a JSON array, newest first, and rewrites the whole file
 * on each record call.
 */
package com.drasavio.scribeq

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The recent transcripts, newest first, in a JSON file in the app's own storage. */
object HistoryManager {
    const val FILE_NAME = "history.json"
    const val MAX_ENTRIES = 50

    @Synchronized
    fun record(context: Context, mode: String, durationSec: Float, transcript: String) {
        val file = File(context.filesDir, FILE_NAME)
        val old = if (file.exists()) JSONArray(file.readText()) else JSONArray()
        val entries = JSONArray().put(
            JSONObject()
                .put("time", System.currentTimeMillis())
                .put("mode", mode)
                .put("durationSec", durationSec.toDouble())
                .put("text", transcript)
        )
        // At most MAX_ENTRIES - 1 older entries follow the new one, so with 50 stored the oldest
        // is dropped and the file stays at 50.
        for (i in 0 until minOf(old.length(), MAX_ENTRIES - 1)) entries.put(old.get(i))
        file.writeText(entries.toString())
    }
}
