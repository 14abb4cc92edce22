package com.drasavio.scribeq

object TranscriptAssembler {
    private val WORD = Regex("[\\p{L}\\p{N}]+")
    private val ELLIPSIS = Regex("\\.\\.\\.|…")

    /** A chunk is usable when it holds at least one word; "..." or "…" alone is not. */
    fun isUsableChunk(raw: String): Boolean = WORD.containsMatchIn(raw)

    fun assemble(parts: List<String>): String =
        parts.map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * A transcript has collapsed when it is blank (its only chunk held no word) or holds at least
     * as many ellipses as words. Only a first, single-chunk, non-mobility pass over a recording
     * that splitPcmIntoChunks would cut into several chunks is worth a chunked retry.
     */
    fun needsCollapseRecovery(
        transcript: String,
        isMobility: Boolean,
        isRetry: Boolean,
        chunkCount: Int,
        pcmSize: Int,
    ): Boolean {
        if (isMobility || isRetry || chunkCount != 1 || pcmSize <= ScribeService.CHUNK_BYTES) return false
        val words = WORD.findAll(transcript).count()
        return words == 0 || ELLIPSIS.findAll(transcript).count() >= words
    }
}
