/*
 * Tests TranscriptAssembler's word check, its joining and its collapse-recovery rule.
 */
package com.drasavio.scribeq

import com.drasavio.scribeq.TranscriptAssembler.needsCollapseRecovery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TranscriptAssemblerTest {
    @Test
    fun chunksWithoutAWordAreUnusable() {
        // One letter or digit makes a chunk usable; dots and ellipses alone do not.
        assertTrue(TranscriptAssembler.isUsableChunk("Hi..."))
        assertTrue(TranscriptAssembler.isUsableChunk("42"))
        assertFalse(TranscriptAssembler.isUsableChunk("..."))
        assertFalse(TranscriptAssembler.isUsableChunk(" … . "))
    }

    @Test
    fun partsAreJoinedBySingleSpaces() {
        // Parts are trimmed, and empty ones are dropped before joining.
        assertEquals("one two three", TranscriptAssembler.assemble(listOf(" one ", "", "two", "three ")))
    }

    @Test
    fun onlyACollapsedFirstSinglePassOverASplittableRecordingIsRecovered() {
        // 40 s of PCM is 1,280,000 bytes, more than CHUNK_BYTES of 960,000.
        val long = 40 * 32000
        assertTrue(needsCollapseRecovery("", false, false, 1, long))
        // One word against three ellipses counts as collapsed; 'I think... yes' has three words to
        // one ellipsis.
        assertTrue(needsCollapseRecovery("So... ... …", false, false, 1, long))
        assertFalse(needsCollapseRecovery("I think... yes", false, false, 1, long))
        // Each guard alone blocks recovery: mobility mode, a retry, several chunks, or 20 s
        // (640,000 bytes) that fits in one chunk.
        assertFalse(needsCollapseRecovery("...", true, false, 1, long))
        assertFalse(needsCollapseRecovery("...", false, true, 1, long))
        assertFalse(needsCollapseRecovery("...", false, false, 2, long))
        assertFalse(needsCollapseRecovery("...", false, false, 1, 20 * 32000))
    }
}
