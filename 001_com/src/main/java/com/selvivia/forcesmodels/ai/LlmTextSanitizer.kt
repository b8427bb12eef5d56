package com.selvivia.forcesmodels.ai

/**
 * Strips common rich-text / markup artifacts from strings before they reach user-visible UI:
 * - Markdown bold runs: `**Leader**`, `***both or all keywords***`
 * - Superscript markup: `no additional^^weight^^ to the unit`
 * - Markdown links: `[text](url)`
 * - Rulebook page/section refs in parentheses: `(9.0)`, `(pg 20)`
 */
public object LlmTextSanitizer {

    private val markdownLink = Regex("\\[([^\\]]+)\\]\\([^)]*\\)")
    /**
     * Only the "(9.0)" and "(pg 20)" forms match, so "(9)" stays; removal can leave double spaces
     * that only strip collapses.
     */
    private val rulebookRef = Regex("\\((?:\\d+\\.\\d+|pg\\s+\\d+)\\)")
    private val extraSpaces = Regex("[ \\t]{2,}")

    /**
     * Strip markup and collapse runs of two or more spaces/tabs into a single
     * space. Newlines are preserved. Use for inline contexts: field rows, labels, chips.
     */
    public fun strip(text: String): String =
        extraSpaces.replace(stripMarkup(text), " ").trim()

    /**
     * Strip markup but leave whitespace inside the text intact. Use for multi-line summary blocks.
     */
    public fun stripPreservingLayout(text: String): String =
        stripMarkup(text).trim()

    /**
     * Links go first so their text survives. "***" is removed before "**", otherwise "***x***"
     * would leave "*x*".
     */
    private fun stripMarkup(text: String): String =
        text
            .replace(markdownLink, "$1")
            .replace("***", "")
            .replace("**", "")
            .replace("^^", "")
            .replace(rulebookRef, "")
}
