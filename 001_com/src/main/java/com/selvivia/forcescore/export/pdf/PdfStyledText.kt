/*
 * Holds inline text as ordered styled runs; plainText joins their text without style, and isBlank
 * checks that result.
 */
package com.selvivia.forcescore.export.pdf

data class PdfStyledText(
    val runs: List<PdfInlineRun>,
) {
    val plainText: String get() = runs.joinToString("") { it.text }

    fun isBlank(): Boolean = plainText.isBlank()

    companion object {
        val EMPTY = PdfStyledText(emptyList())

        fun plain(text: String): PdfStyledText = PdfStyledText(listOf(PdfInlineRun(text)))
    }
}
