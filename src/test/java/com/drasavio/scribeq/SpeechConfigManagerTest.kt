/*
 * Tests SpeechConfigManager's vocabulary list with its messages and prompt, the one-time import of
 * a legacy file, and hallucination matching.
 */
package com.drasavio.scribeq

import com.drasavio.scribeq.SpeechConfigManager.addProperNoun
import com.drasavio.scribeq.SpeechConfigManager.buildInitialPrompt
import com.drasavio.scribeq.SpeechConfigManager.getProperNouns
import com.drasavio.scribeq.SpeechConfigManager.isHallucination
import com.drasavio.scribeq.SpeechConfigManager.removeProperNoun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SpeechConfigManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun vocabularyKeepsCleanSortedTermsAndRefusesBadOnes() {
        assertEquals("", buildInitialPrompt(app))
        // Surrounding spaces, quotes and a trailing comma are stripped before the term is added.
        assertEquals(true to "Added 'beta' to vocabulary", addProperNoun(app, "  \"beta\", "))
        addProperNoun(app, "Gamma")
        addProperNoun(app, "Alpha")
        // Duplicates are found ignoring case.
        assertEquals(false to "'BETA' is already in vocabulary", addProperNoun(app, "BETA"))
        // Input made only of punctuation and spaces counts as empty.
        assertEquals(false to "Selected text is empty", addProperNoun(app, " ...  "))
        assertEquals(false to "Term is too long (max 80 chars)", addProperNoun(app, "x".repeat(81)))
        // Terms are listed in case-insensitive alphabetical order.
        assertEquals(listOf("Alpha", "beta", "Gamma"), getProperNouns(app))

        // Removal ignores case, and the message echoes the input.
        assertEquals(true to "Removed 'BETA' from vocabulary", removeProperNoun(app, "BETA"))
        assertEquals(false to "'delta' not found in vocabulary", removeProperNoun(app, "delta"))
        assertEquals("Specialized vocabulary: Alpha, Gamma.", buildInitialPrompt(app))
    }

    @Test
    fun legacyVocabularyFileIsMigratedOnce() {
        val legacy = File(app.filesDir, "proper_nouns.txt")
        // Comma-separated entries are trimmed, and blanks and repeats are dropped, keeping
        // first-seen order.
        legacy.writeText(" Zed, Ann, , Zed\n")
        assertEquals(listOf("Zed", "Ann"), getProperNouns(app))
        // Later changes to the file are ignored, so the file is read only once.
        legacy.writeText("Other")
        assertEquals("Specialized vocabulary: Zed, Ann.", buildInitialPrompt(app))
    }

    @Test
    fun hallucinationsMatchExactlyAfterTrimAndLowercase() {
        // Matching is exact after trimming and lowercasing; 'thank you.' and 'thanks for watching'
        // are in the default list.
        assertTrue(isHallucination(app, "  Thank You. "))
        assertFalse(isHallucination(app, "thank you so much"))
        SpeechConfigManager.addHallucination(app, " Bye Now ")
        assertTrue(isHallucination(app, "bye now"))
        // Removing one phrase leaves the others in force.
        SpeechConfigManager.removeHallucination(app, "THANK YOU.")
        assertFalse(isHallucination(app, "thank you."))
        assertTrue(isHallucination(app, "thanks for watching"))
    }
}
