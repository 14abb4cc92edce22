/*
 * Keeps speech-recognition settings in one private SharedPreferences store: acoustic mode, audio
 * source, teardown delay, minimum record duration, a developer-mode flag, a comma-separated
 * proper-noun vocabulary and a set of hallucination phrases. The getters read through
 * prefs(context) and fall back to a default, and the setters write with apply(), which does not
 * block the caller. On first read, the vocabulary is migrated from a legacy proper_nouns.txt file.
 * The add and remove helpers clean a term, rebuild the list through the pure string helpers and
 * store it again. buildInitialPrompt turns the stored vocabulary into a prompt sentence, and
 * isHallucination compares trimmed, lowercased text against the stored set or the defaults.
 */
package com.drasavio.scribeq

import android.content.Context
import android.content.SharedPreferences
import java.io.File

object SpeechConfigManager {
    private const val TAG = "SpeechConfigManager"
    private const val PREFS_NAME = "speech_config_prefs"
    private const val PREF_PROPER_NOUNS = "proper_nouns"
    private const val PREF_HALLUCINATIONS = "hallucinations"
    private const val PREF_AUDIO_SOURCE = "audio_source"
    private const val PREF_DEV_MODE_UNLOCKED = "pref_dev_mode_unlocked"

    // Default Hallucinations List (English-focused)
    val DEFAULT_HALLUCINATIONS = setOf(
        "thank you",
        "thank you.",
        "thank you!",
        "thank you very much",
        "thank you very much.",
        "thanks for watching",
        "thanks for watching.",
        "thanks for watching!",
        "thank you for watching",
        "thank you for watching.",
        "thank you for watching!",
        "thanks for listening",
        "thanks for listening.",
        "thanks for listening!",
        "thank you for listening",
        "thank you for listening.",
        "thank you for listening!"
    )

    // --- Advanced Acoustic Mode ---
    const val MODE_STANDARD = "standard"
    const val MODE_MOBILITY = "mobility"
    private const val PREF_ACOUSTIC_MODE = "pref_acoustic_mode"

    /**
     * setAcousticMode stores any string unchanged, so a value other than the two MODE constants
     * comes back as is; the elvis only covers a null from getString.
     */
    fun getAcousticMode(context: Context): String =
        prefs(context).getString(PREF_ACOUSTIC_MODE, MODE_STANDARD) ?: MODE_STANDARD

    fun setAcousticMode(context: Context, mode: String) {
        prefs(context).edit().putString(PREF_ACOUSTIC_MODE, mode).apply()
        ScribeLog.i(TAG, "Acoustic mode updated: $mode")
    }

    // --- Audio Source Selection ---
    const val AUDIO_SOURCE_PHONE = "phone_mic"
    const val AUDIO_SOURCE_BLUETOOTH = "bluetooth_mic"

    // --- Teardown Delay ---
    // Configurable millisecond duration; the default is 150ms.
    private const val PREF_TEARDOWN_DELAY = "pref_teardown_delay_ms"
    const val DEFAULT_TEARDOWN_DELAY_MS = 150L

    /**
     * Returns 150 until a value is saved; setTeardownDelayMs accepts any Long, zero or negative
     * included.
     */
    fun getTeardownDelayMs(context: Context): Long =
        prefs(context).getLong(PREF_TEARDOWN_DELAY, DEFAULT_TEARDOWN_DELAY_MS)

    fun setTeardownDelayMs(context: Context, delayMs: Long) {
        prefs(context).edit().putLong(PREF_TEARDOWN_DELAY, delayMs).apply()
    }

    // --- Minimum Record Duration Protection ---
    // Configurable minimum recording duration threshold (default 350ms).
    private const val PREF_MIN_RECORD_DURATION = "pref_min_record_duration_ms"
    const val DEFAULT_MIN_RECORD_DURATION_MS = 350L

    fun getMinRecordDurationMs(context: Context): Long =
        prefs(context).getLong(PREF_MIN_RECORD_DURATION, DEFAULT_MIN_RECORD_DURATION_MS)

    fun setMinRecordDurationMs(context: Context, durationMs: Long) {
        prefs(context).edit().putLong(PREF_MIN_RECORD_DURATION, durationMs).apply()
    }

    /**
     * Gives callers the same store that prefs() opens, so they can read these keys or register
     * listeners on them.
     */
    fun getPrefs(context: Context): SharedPreferences = prefs(context)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getAudioSource(context: Context): String {
        return prefs(context).getString(PREF_AUDIO_SOURCE, AUDIO_SOURCE_PHONE) ?: AUDIO_SOURCE_PHONE
    }

    fun setAudioSource(context: Context, source: String) {
        prefs(context).edit().putString(PREF_AUDIO_SOURCE, source).apply()
        ScribeLog.i(TAG, "Audio source updated: $source")
    }

    fun isDevModeUnlocked(context: Context): Boolean {
        return prefs(context).getBoolean(PREF_DEV_MODE_UNLOCKED, false)
    }

    fun setDevModeUnlocked(context: Context, unlocked: Boolean) {
        prefs(context).edit().putBoolean(PREF_DEV_MODE_UNLOCKED, unlocked).apply()
    }

    // Default proper nouns (empty)
    const val DEFAULT_PROPER_NOUNS = ""

    /**
     * Reads the saved vocabulary as a list of trimmed, non-blank, distinct terms, running a
     * one-time migration from proper_nouns.txt while the key is still absent.
     */
    fun getProperNouns(context: Context): List<String> {
        val prefs = prefs(context)
        
        // Let's run migration if SharedPreferences is completely lacking PREF_PROPER_NOUNS
        if (!prefs.contains(PREF_PROPER_NOUNS)) {
            // Migration runs only while the key is absent: a file with "Oslo, Lima,,oslo" yields
            // [Oslo, Lima, oslo], because distinct is case-sensitive. That list is saved, so later
            // calls skip the file, and it is returned directly.
            try {
                val file = File(context.filesDir, "proper_nouns.txt")
                if (file.exists() && file.length() > 0) {
                    val fileContent = file.readText().trim()
                    if (fileContent.isNotEmpty()) {
                        val list = fileContent.split(",")
                            .map { it.trim() }
                            .filter { it.isNotBlank() }
                            .distinct()
                        setProperNouns(context, list)
                        ScribeLog.i(TAG, "Migrated ${list.size} legacy vocabulary terms to SharedPreferences.")
                        return list
                    }
                }
            } catch (e: Exception) {
                // A failure is only logged, and the read then falls through with the key still
                // absent. An empty file also leaves the key absent, so the file is checked again
                // on every call.
                ScribeLog.e(TAG, "Failed to migrate legacy proper nouns: ${e.message}")
            }
        }

        // A missing key becomes "", and splitting it gives [""], which the blank filter removes,
        // so the result is an empty list.
        val saved = prefs.getString(PREF_PROPER_NOUNS, null) ?: ""
        return saved.split(",")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    fun setProperNouns(context: Context, nouns: List<String>) {
        // Joins with ", " so that getProperNouns' split-and-trim reads the same list back; a term
        // that itself contains a comma would come back as two terms. The logged count is the size
        // of the input before filtering.
        val formatted = nouns
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(", ")
        prefs(context).edit().putString(PREF_PROPER_NOUNS, formatted).apply()
        ScribeLog.i(TAG, "Proper nouns updated (${nouns.size} entries)")
    }

    /**
     * Cleans a raw selected text fragment by trimming whitespace and surrounding punctuation/quotes.
     */
    fun cleanTerm(rawText: String): String {
        val trimmed = rawText.trim()
        // Strip surrounding punctuation (including curly/smart quotes)
        val stripped = trimmed.trim {
            it == '"' || it == '\'' || it == '“' || it == '”' || it == '‘' || it == '’' ||
            it == '.' || it == ',' || it == ';' || it == ':' || it == '!' || it == '?'
        }
        // Collapse multiple internal spaces
        return stripped.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Parses a comma-separated vocabulary string and returns distinct non-blank cleaned terms.
     */
    fun parseTerms(nounsStr: String): List<String> {
        // Unlike getProperNouns, each piece goes through cleanTerm, so surrounding quotes and
        // punctuation are dropped on re-parse.
        return nounsStr.split(",")
            .map { cleanTerm(it) }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Appends a term to a comma-separated vocabulary string, ensuring it is clean, 
     * non-duplicate, and formatted properly.
     */
    fun appendTermToNouns(currentNounsStr: String, rawTerm: String): Pair<Boolean, String> {
        val term = cleanTerm(rawTerm)
        if (term.isBlank()) {
            return Pair(false, "Selected text is empty")
        }
        // The limit applies to the cleaned term, so exactly 80 characters is accepted.
        if (term.length > 80) {
            return Pair(false, "Term is too long (max 80 chars)")
        }

        val currentList = parseTerms(currentNounsStr).toMutableList()

        // Check for duplicate
        if (currentList.any { it.equals(term, ignoreCase = true) }) {
            return Pair(false, "'$term' is already in vocabulary")
        }

        currentList.add(term)
        // The whole list is re-sorted rather than appended in order: "beta, Alpha" plus "gamma"
        // gives "Alpha, beta, gamma".
        currentList.sortWith(String.CASE_INSENSITIVE_ORDER)

        // When the first value is true, the second is the new joined string; when it is false, the
        // second is a message for the user.
        return Pair(true, currentList.joinToString(", "))
    }

    /**
     * Removes a term from a comma-separated vocabulary string if present.
     */
    fun removeTermFromNouns(currentNounsStr: String, rawTerm: String): Pair<Boolean, String> {
        val term = cleanTerm(rawTerm)
        val currentList = parseTerms(currentNounsStr).toMutableList()

        // removeIf drops every case-insensitive match, so "Paris" and "paris" are both removed.
        val removed = currentList.removeIf { it.equals(term, ignoreCase = true) }
        if (!removed) {
            return Pair(false, "'$term' not found in vocabulary")
        }

        return Pair(true, currentList.joinToString(", "))
    }

    /**
     * Appends a new term to the SharedPreferences proper nouns list if not already present.
     */
    fun addProperNoun(context: Context, rawTerm: String): Pair<Boolean, String> {
        val term = cleanTerm(rawTerm)
        // getProperNouns may trigger the legacy migration before the term is added.
        val currentNounsStr = getProperNouns(context).joinToString(", ")
        
        val (success, resultOrError) = appendTermToNouns(currentNounsStr, term)
        if (!success) {
            return Pair(false, resultOrError)
        }
        
        // Save back nouns list
        val newList = parseTerms(resultOrError)
        setProperNouns(context, newList)
        return Pair(true, "Added '$term' to vocabulary")
    }

    /**
     * Removes a term from the SharedPreferences proper nouns list if present.
     */
    fun removeProperNoun(context: Context, rawTerm: String): Pair<Boolean, String> {
        val term = cleanTerm(rawTerm)
        // Same read-modify-write as addProperNoun; the two are not synchronized, so concurrent
        // calls can overwrite each other's change.
        val currentNounsStr = getProperNouns(context).joinToString(", ")
        
        val (success, resultOrError) = removeTermFromNouns(currentNounsStr, term)
        if (!success) {
            return Pair(false, resultOrError)
        }
        
        // Save back nouns list
        val newList = parseTerms(resultOrError)
        setProperNouns(context, newList)
        return Pair(true, "Removed '$term' from vocabulary")
    }

    fun getHallucinations(context: Context): Set<String> {
        // After the first add or remove, the stored set fully replaces DEFAULT_HALLUCINATIONS.
        return prefs(context).getStringSet(PREF_HALLUCINATIONS, null) ?: DEFAULT_HALLUCINATIONS
    }

    fun addHallucination(context: Context, phrase: String) {
        // Works on a copy, because the set from getStringSet should not be changed in place. The
        // first call copies all defaults plus the new phrase.
        val current = getHallucinations(context).toMutableSet()
        current.add(phrase.trim().lowercase())
        prefs(context).edit().putStringSet(PREF_HALLUCINATIONS, current).apply()
    }

    fun removeHallucination(context: Context, phrase: String) {
        val current = getHallucinations(context).toMutableSet()
        // Removing a default phrase stores the remaining defaults, so later changes to
        // DEFAULT_HALLUCINATIONS no longer apply.
        current.remove(phrase.trim().lowercase())
        prefs(context).edit().putStringSet(PREF_HALLUCINATIONS, current).apply()
    }

    fun isHallucination(context: Context, text: String): Boolean {
        // The match is exact after trim and lowercase: " Thank You. " matches "thank you.", but
        // "thank you so much" does not.
        val clean = text.trim().lowercase()
        return getHallucinations(context).contains(clean)
    }

    /**
     * Builds the initial prompt text listing the proper nouns.
     */
    fun buildInitialPrompt(context: Context): String {
        val nouns = getProperNouns(context)
        // An empty vocabulary gives "", so callers can send no prompt at all.
        if (nouns.isEmpty()) {
            return ""
        }
        // For example, [Oslo, Lima] gives "Specialized vocabulary: Oslo, Lima."
        return "Specialized vocabulary: ${nouns.joinToString(", ")}."
    }
}
