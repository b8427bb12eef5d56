package com.selvivia.forcesmodels.helpers

/**
 * Emphasis fix-up for rich-text fields. Inside each `**...**` span, a leading run of inert
 * punctuation that directly follows a word character, and any trailing whitespace, are moved
 * outside the bold run so the delimiters stay valid per CommonMark's flanking rule.
 */
object MarkdownEmphasis {
    /**
     * The lazy match stops at the first closing `**`, so content containing any `*` never matches
     * and is left unchanged.
     */
    private val emphasisSpan = Regex("""\*\*([^*]+?)\*\*""")

    /**
     * These carry Markdown meaning, so they are never moved out of a bold run.
     */
    private const val STRUCTURAL = "[]()`*_!#<>|"

    private fun Char.isInertPunctuation(): Boolean =
        !isLetterOrDigit() && !isWhitespace() && this !in STRUCTURAL

    // Pure string rewrite of inline `**...**` emphasis spans so they are valid per CommonMark.
    fun normalizeSpans(markdown: String): String =
        emphasisSpan.replace(markdown) { match ->
            val content = match.groupValues[1]

            // Only strip the leading inert-punctuation run when it immediately follows
            // a word character. At a start-of-sentence boundary the run is just the
            // sentence's own punctuation — the open delim is already valid there — so we
            // leave it untouched.
            val prevIsWord = match.range.first > 0 &&
                markdown[match.range.first - 1].isLetterOrDigit()
            val lead = if (prevIsWord) content.takeWhile { it.isInertPunctuation() } else ""

            // Example: "word**,text **" gives lead ",", tail " " and core "text", producing
            // "word,**text** ".
            val tail = content.drop(lead.length).takeLastWhile { it.isWhitespace() }
            val core = content.drop(lead.length).dropLast(tail.length)
            // If nothing is left after trimming, the original span is kept, so an empty `****` is
            // never produced.
            if (core.isNotEmpty() && (lead.isNotEmpty() || tail.isNotEmpty())) "$lead**$core**$tail"
            else match.value
        }
}
