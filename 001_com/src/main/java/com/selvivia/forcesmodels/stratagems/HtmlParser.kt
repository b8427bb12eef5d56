package com.selvivia.forcesmodels.stratagems

import com.selvivia.forcescore.helpers.ForcesLog
import kotlin.text.Regex

/**
 * Parses HTML text from stratagems into structured sections.
 *
 * Handles two formats:
 * 1. Standard: <b>WHEN:</b> ... <b>TARGET:</b> ... etc.
 * 2. Aeldari: <span class="aeText">WHEN:</span> ...
 */
object HtmlParser {

    // All possible uppercase section labels that can follow any field
    private val sectionLabels = listOf("WHEN", "TRIGGER", "TARGET", "EFFECT", "RESTRICTIONS")

    /**
     * Strip all HTML tags from a string.
     */
    fun stripHtml(html: String): String {
        // The line-break replacements must run before the generic tag regex. Otherwise `<br>`
        // would be deleted with no newline. Entities are decoded after tags are removed, so an
        // encoded `&lt;b&gt;` survives as text.
        return html
            .replace("<br>", "\n")  // Preserve line breaks
            .replace("<br/>", "\n")
            .replace("<br />", "\n")
            .replace(Regex("<[^>]+>"), "")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .trim()
    }

    /**
     * Extract content after a specific section label.
     *
     * Uses simple boundary detection - stops at next known uppercase label.
     * Handles both standard <b>LABEL:</b> and Aeldari <span class="aeText">LABEL:</span> formats.
     *
     * @param label The label to look for (e.g., "WHEN", "EFFECT")
     * @param html The HTML string to search
     * @return Extracted content or null if label not found
     */
    fun extractSection(label: String, html: String): String? {
        ForcesLog.d("[HtmlParser] extractSection called for label: '$label'")
        ForcesLog.d("[HtmlParser]   HTML length: ${html.length}")
        ForcesLog.d("[HtmlParser]   HTML preview: ${html.take(200)}")

        // Find the label in either format: <b>LABEL</b> or <span class="aeText">LABEL</span>
        // Extract everything after until the next known section label, the next aeText span or the end
        val labelPattern = sectionLabels.joinToString("|")

        // Try standard format first: <b>LABEL:</b>
        val standardPattern = Regex(
            """(?s)<b>$label</b>\s*(.+?)(?=<b>(?:$labelPattern):</b>|<span class="aeText">|$)"""
        )
        // (?s) lets content span lines. The lazy group stops at the first following known label
        // with a colon, any aeText span, or the end.
        var match = standardPattern.find(html)

        if (match != null) {
            ForcesLog.d("[HtmlParser]   Match found using standard format!")
        } else {
            // Try Aeldari format: <span class="aeText">LABEL:</span>
            val aeldariPattern = Regex(
                """(?s)<span class="aeText">${label}</span>\s*(.+?)(?=<span class="aeText">|$)"""
            )
            // Here only the next aeText span or the end stops the match, so bold labels inside the
            // content are kept.
            match = aeldariPattern.find(html)

            if (match != null) {
                ForcesLog.d("[HtmlParser]   Match found using Aeldari format!")
            } else {
                ForcesLog.d("[HtmlParser]   No match found for label '$label' (tried both <b> and <span class=\"aeText\"> formats)")
            }
        }

        return match?.let {
            val rawContent = it.groupValues.getOrNull(1)
            ForcesLog.d("[HtmlParser]   Raw content: ${rawContent?.take(100)}")
            rawContent?.let { content ->
                val stripped = stripHtml(content)
                ForcesLog.d("[HtmlParser]   Stripped content: ${stripped.take(100)}")
                stripped
            }
        }
    }
}
