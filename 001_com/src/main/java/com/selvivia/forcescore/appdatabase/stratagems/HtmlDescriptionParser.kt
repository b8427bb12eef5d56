package com.selvivia.forcescore.appdatabase.stratagems

/**
 * Parser for HTML-formatted stratagem descriptions from CSV data.
 *
 * The descriptions contain HTML with bold section headers like:
 * - `<b>WHEN:</b>` - When to use the stratagem
 * - `<b>TARGET:</b>` - What can be targeted
 * - `<b>EFFECT:</b>` - What happens
 * - `<b>RESTRICTIONS:</b>` - Limitations
 */
class HtmlDescriptionParser(private val html: String) {
    
    /**
     * Plain text version with HTML tags stripped.
     */
    val plainText: String by lazy { stripHtml() }
    
    /**
     * The WHEN section content.
     */
    val whenText: String? by lazy { extractSection("WHEN:") }
    
    /**
     * The TARGET section content.
     */
    val targetText: String? by lazy { extractSection("TARGET:") }
    
    /**
     * The EFFECT section content.
     */
    val effectText: String? by lazy { extractSection("EFFECT:") }
    
    /**
     * The RESTRICTIONS section content.
     */
    val restrictionsText: String? by lazy { extractSection("RESTRICTIONS:") }
    
    /**
     * Line breaks become newlines before the generic tag strip, which would otherwise drop them;
     * entities are decoded only after it, so an escaped "&lt;b&gt;" survives as literal text.
     */
    private fun stripHtml(): String {
        return html
            .replace("<br>", "\n")
            .replace("<br/>", "\n")
            .replace("<br />", "\n")
            .replace("<[^>]+>".toRegex(), "") // Strip all remaining HTML tags
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .trim()
    }
    
    /**
     * Extract a specific section from the HTML.
     */
    private fun extractSection(label: String): String? {
        // Pattern to match <b>LABEL</b> followed by content until next <b> or end
        val pattern = Regex(
            """<b>$label</b>\s*(.+?)(?=<b>|${'$'})""",
            RegexOption.DOT_MATCHES_ALL
        )
        
        // Only the first occurrence counts; the section runs to the next <b> tag of any kind or
        // the end of the string, and null means the label is absent.
        val match = pattern.find(html)
        return match?.groupValues?.getOrNull(1)?.let { content ->
            // Clean up the content
            HtmlDescriptionParser(content).plainText
        }
    }
}
