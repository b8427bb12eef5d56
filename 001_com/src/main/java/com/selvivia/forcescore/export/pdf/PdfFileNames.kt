package com.selvivia.forcescore.export.pdf

/**
 * Replaces the `/ \ : * ? " < > |` set and control characters in file names;
 * everything else passes through.
 */
object PdfFileNames {

    const val PDF_EXTENSION = ".pdf"

    private const val MAX_LENGTH = 120

    private const val ILLEGAL_CHARS = "/\\:*?\"<>|"

    // Illegal characters become '-', control characters a plain space; names over
    // MAX_LENGTH are cut and end in PDF_EXTENSION.
    fun sanitize(raw: String): String {
        val replaced = buildString {
            for (ch in raw) {
                when {
                    ch in ILLEGAL_CHARS -> append('-')
                    // Tabs and newlines fall below 0x20, so they become spaces and then merge in
                    // the next step.
                    ch.code < 0x20 -> append(' ')
                    else -> append(ch)
                }
            }
        }
        val collapsed = replaced.replace(WHITESPACE, " ").trim()
        if (collapsed.length <= MAX_LENGTH) return collapsed
        val stem = collapsed.removeSuffix(PDF_EXTENSION)
        // 120 - 4 leaves 116 characters for the stem.
        val headroom = MAX_LENGTH - PDF_EXTENSION.length
        // A trailing .pdf is added even when raw lacked one.
        return stem.take(headroom).trim() + PDF_EXTENSION
    }

    private val WHITESPACE = Regex("\\s+")
}
