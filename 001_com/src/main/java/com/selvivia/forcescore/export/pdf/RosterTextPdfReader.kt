/*
 * Parses exported roster text line by line into three metadata values (title, game system, total)
 * and an ordered list of PdfBlock. Line endings are normalised and blank lines skipped. Each
 * line's indent level comes from its leading spaces, and the trimmed line is classified by the
 * first matching rule in a fixed priority. Title and game-system lines only set metadata, while a
 * total line both sets metadata and emits a key/value block. A later line of the same kind
 * overwrites the earlier value.
 */
package com.selvivia.forcescore.export.pdf

/**
 * Maps the plain-text roster export into ordered PDF blocks.
 *
 * Decorations such as `++ Title ++` and `+ Force +` mark the document title and force headings.
 * Anything the reader does not recognise becomes a paragraph and shows up in the PDF rather
 * than being dropped.
 */
object RosterTextPdfReader {

    /**
     * Each metadata field stays null when no line supplied it.
     */
    data class Reading(
        val title: String?,
        val gameSystem: String?,
        /** The total value, without the `TOTAL:` tag and surrounding brackets. */
        val total: String?,
        val blocks: List<PdfBlock>,
    )

    fun read(exportedText: String): Reading {
        var title: String? = null
        var gameSystem: String? = null
        var total: String? = null
        val blocks = mutableListOf<PdfBlock>()

        /**
         * Converts CRLF and lone CR to LF so that a single split on "\n" handles any line ending.
         */
        exportedText.replace("\r\n", "\n").replace('\r', '\n').split("\n").forEach { rawLine ->
            if (rawLine.isBlank()) return@forEach

            // Only spaces count toward the indent: five leading spaces give 5 / 2 = level 2, and
            // tabs add nothing.
            val level = rawLine.leadingSpaces() / INDENT_SPACES
            val trimmed = rawLine.trim()

            // Game System lines are checked ahead of force headings.
            val headerTitle = trimmed.documentTitle()
            val isGameSystemLine = trimmed.startsWith(GAME_SYSTEM_PREFIX)
            val forceTitle = trimmed.forceHeading()
            val totalValue = trimmed.totalValue()
            val bulletText = trimmed.bulletContent()

            // The first matching branch wins. A bare "Game System:" line still takes the
            // game-system branch and resets gameSystem to null. "TOTAL: []" yields no total value
            // and, since it does not end in a colon, becomes a paragraph.
            when {
                headerTitle != null -> title = headerTitle
                isGameSystemLine -> gameSystem = trimmed.gameSystemValue()
                forceTitle != null -> blocks += heading(PdfBlockKind.SECTION_HEADING, forceTitle)
                totalValue != null -> {
                    total = totalValue
                    blocks += PdfBlock(
                        kind = PdfBlockKind.KEY_VALUE,
                        text = PdfStyledText.plain(totalValue),
                        label = "Total",
                    )
                }

                // Matched case-insensitively, but always rendered with the fixed heading text
                // "Roster Notes".
                trimmed.equals(ROSTER_NOTES_LINE, ignoreCase = true) ->
                    blocks += heading(PdfBlockKind.SECTION_HEADING, "Roster Notes")

                bulletText != null -> blocks += PdfBlock(
                    kind = PdfBlockKind.BULLET,
                    text = PdfStyledText.plain(bulletText),
                    indentLevel = level,
                )

                // For example, "Abilities:" becomes the sub-heading "Abilities", while "Keywords:
                // A:" fails the bare-label test and becomes a paragraph.
                trimmed.isBareLabel() -> blocks += heading(
                    PdfBlockKind.SUB_HEADING,
                    trimmed.dropLast(1).trim(),
                    indentLevel = level,
                )

                else -> blocks += PdfBlock(
                    kind = PdfBlockKind.PARAGRAPH,
                    text = PdfStyledText.plain(trimmed),
                    indentLevel = level,
                )
            }
        }

        return Reading(title = title, gameSystem = gameSystem, total = total, blocks = blocks)
    }

    /**
     * Both markers must include their inner space, and empty content gives null, so such a line
     * falls through to the later rules.
     */
    private fun String.documentTitle(): String? =
        if (startsWith("++ ") && endsWith(" ++")) {
            removePrefix("++ ").removeSuffix(" ++").trim().takeIf { it.isNotEmpty() }
        } else {
            null
        }

    private fun String.forceHeading(): String? =
        if (startsWith("+ ") && endsWith(" +")) {
            removePrefix("+ ").removeSuffix(" +").trim().takeIf { it.isNotEmpty() }
        } else {
            null
        }

    private fun String.gameSystemValue(): String? =
        removePrefix(GAME_SYSTEM_PREFIX).trim().takeIf { it.isNotEmpty() }

    /**
     * For example, "TOTAL: [2000pts]" gives "2000pts". Brackets are removed only when both are
     * present.
     */
    private fun String.totalValue(): String? {
        if (!startsWith(TOTAL_PREFIX)) return null
        return removePrefix(TOTAL_PREFIX)
            .trim()
            .removeSurrounding("[", "]")
            .trim()
            .takeIf { it.isNotEmpty() }
    }

    private fun String.bulletContent(): String? {
        for (marker in BULLET_MARKERS) {
            if (startsWith(marker)) {
                return removePrefix(marker).trim().takeIf { it.isNotEmpty() }
            }
        }
        return null
    }

    /** Lines such as `Title:` that end in a colon and have no other colon. */
    private fun String.isBareLabel(): Boolean =
        length > 1 && endsWith(":") && dropLast(1).contains(':').not()

    /**
     * Headings are marked keepWithNext so they stay with the content that follows them.
     */
    private fun heading(kind: PdfBlockKind, text: String, indentLevel: Int = 0): PdfBlock =
        PdfBlock(kind = kind, text = PdfStyledText.plain(text), indentLevel = indentLevel, keepWithNext = true)

    private fun String.leadingSpaces(): Int = takeWhile { it == ' ' }.length

    private const val GAME_SYSTEM_PREFIX = "Game System:"
    private const val TOTAL_PREFIX = "TOTAL:"
    private const val ROSTER_NOTES_LINE = "ROSTER NOTES:"
    private val BULLET_MARKERS = listOf("• ", "- ")
    private const val INDENT_SPACES = 2
}
