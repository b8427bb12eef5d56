/*
 * Converts Markdown-like text into PdfBlock values for PDF layout, with inline emphasis split into
 * styled runs. parseBlocks reads the text line by line and sorts each line into blank, divider,
 * heading, bullet, quote or paragraph text. Consecutive plain lines collect in a buffer until
 * flushParagraph joins them into one paragraph. Headings, bullets, quotes and paragraphs get their
 * text from parseInline. parseInline first rewrites links and ^^name^^ markers, then scans
 * characters, toggling bold and italic flags and cutting a new run each time a flag changes.
 */
package com.selvivia.forcescore.export.pdf

object PdfMarkdownParser {

    fun parseBlocks(source: String, baseIndent: Int = 0): List<PdfBlock> {
        // Whitespace-only input yields no blocks rather than an empty paragraph.
        if (source.isBlank()) return emptyList()
        val blocks = mutableListOf<PdfBlock>()
        val paragraph = mutableListOf<String>()

        // normalize drops a leading BOM and turns CRLF and lone CR into LF, so the split on '\n'
        // sees every line break.
        val normalized = source.normalize()
        for (rawLine in normalized.split('\n')) {
            val line = rawLine.trimEnd()
            val trimmed = line.trim()
            when {
                // A blank line ends the current paragraph; repeated blank lines do no harm because
                // flushParagraph returns early when its buffer is empty.
                trimmed.isEmpty() -> flushParagraph(paragraph, blocks)
                // Only three or more identical '-', '*' or '_' characters with nothing else, e.g.
                // "---", make a divider; "- - -" fails this test and becomes a bullet with text "-
                // -".
                isThematicBreak(trimmed) -> {
                    flushParagraph(paragraph, blocks)
                    blocks.add(PdfBlock(PdfBlockKind.DIVIDER))
                }
                headingLevel(trimmed) != null -> {
                    val level = headingLevel(trimmed)!!
                    flushParagraph(paragraph, blocks)
                    // Hash groups are stripped repeatedly, so "## # Title" yields "Title".
                    val text = stripHeadingMarkers(trimmed)
                    // A heading made only of hashes, such as "##", passes headingLevel but leaves
                    // empty text and adds no block.
                    if (text.isNotEmpty()) {
                        // Levels 1 and 2 become section headings; levels 3 to 6 become
                        // sub-headings.
                        val kind = if (level <= 2) PdfBlockKind.SECTION_HEADING else PdfBlockKind.SUB_HEADING
                        blocks.add(
                            PdfBlock(
                                kind = kind,
                                text = parseInline(text),
                            ),
                        )
                    }
                }
                bulletContent(trimmed) != null -> {
                    flushParagraph(paragraph, blocks)
                    val content = bulletContent(trimmed)!!
                    // Indent is measured on the untrimmed line, and every two leading characters
                    // add one level on top of baseIndent, clamped to 0..2. Four spaces give level
                    // 2, and six spaces still give 2.
                    val rawIndent = (line.length - line.trimStart().length)
                    val level = (baseIndent + rawIndent / 2).coerceIn(0, 2)
                    if (content.isNotBlank()) {
                        blocks.add(
                            PdfBlock(
                                kind = PdfBlockKind.BULLET,
                                text = parseInline(content),
                                indentLevel = level,
                            ),
                        )
                    }
                }
                // Only "> text" or a bare ">" counts as a quote; ">text" stays paragraph text.
                // Each quote line becomes its own italic paragraph.
                trimmed.startsWith("> ") || trimmed == ">" -> {
                    flushParagraph(paragraph, blocks)
                    val content = trimmed.removePrefix(">").trim()
                    if (content.isNotEmpty()) {
                        blocks.add(PdfBlock(PdfBlockKind.PARAGRAPH, forceItalic(parseInline(content))))
                    }
                }
                else -> paragraph.add(line)
            }
        }
        // Flushes a paragraph still buffered when the text ends without a blank line.
        flushParagraph(paragraph, blocks)
        return blocks
    }

    fun parseInline(source: String): PdfStyledText {
        if (source.isEmpty()) return PdfStyledText.EMPTY
        // Links and ^^name^^ markers are rewritten first, so the asterisks they produce take part
        // in emphasis parsing.
        val flattened = flattenMarkers(source.normalize())
        val runs = mutableListOf<PdfInlineRun>()
        val buffer = StringBuilder()
        var bold = false
        var italic = false

        var i = 0
        while (i < flattened.length) {
            val c = flattened[i]
            when {
                // Only characters in ESCAPABLE can be escaped: the backslash is dropped and the
                // next character kept literally, so "\*" gives "*". Any other backslash stays as
                // text.
                c == '\\' && i + 1 < flattened.length && flattened[i + 1] in ESCAPABLE -> {
                    buffer.append(flattened[i + 1])
                    i += 2
                }
                c == '`' -> {
                    val close = flattened.indexOf('`', startIndex = i + 1)
                    // A backtick pair with at least one character between them becomes a CODE run,
                    // ignoring the current bold and italic flags. An empty pair or an unmatched
                    // backtick stays literal.
                    if (close > i + 1) {
                        buffer.flushTo(runs, bold, italic)
                        runs.add(PdfInlineRun(flattened.substring(i + 1, close), PdfInlineStyle.CODE))
                        i = close + 1
                    } else {
                        buffer.append(c)
                        i++
                    }
                }
                c == '*' || c == '_' -> {
                    val run = markerRun(flattened, i, c)
                    // An underscore run between letters or digits, as in "snake_case", stays
                    // literal; asterisks never get this treatment.
                    val intraword = c == '_' &&
                        i > 0 && flattened[i - 1].isLetterOrDigit() &&
                        i + run < flattened.length && flattened[i + run].isLetterOrDigit()
                    if (intraword) {
                        buffer.append(c)
                        i++
                    } else {
                        // Close the widest span that is currently open; otherwise
                        // open as many markers as the run provides, up to three.
                        val tokenLen = when {
                            // Closing takes priority. For example, with only bold open, "***" has
                            // tokenLen 2 and closes bold, and the third '*' is handled on the next
                            // pass.
                            run >= 3 && bold && italic -> 3
                            run >= 2 && bold -> 2
                            run >= 1 && italic -> 1
                            run >= 3 -> 3
                            run == 2 -> 2
                            else -> 1
                        }
                        val isOpening = when (tokenLen) {
                            3 -> !bold || !italic
                            2 -> !bold
                            else -> !italic
                        }
                        // Closers always toggle. An opener toggles only if hasCloser finds a later
                        // run at least as long; otherwise one character is kept literally, so "2 *
                        // 3" keeps its asterisk.
                        if (!isOpening || hasCloser(flattened, i + tokenLen, c, tokenLen)) {
                            // The buffer is flushed under the flags in force before the toggle, so
                            // each run carries the style its text was read with.
                            buffer.flushTo(runs, bold, italic)
                            when (tokenLen) {
                                3 -> { bold = !bold; italic = !italic }
                                2 -> bold = !bold
                                else -> italic = !italic
                            }
                            i += tokenLen
                        } else {
                            buffer.append(c)
                            i++
                        }
                    }
                }
                else -> {
                    buffer.append(c)
                    i++
                }
            }
        }
        // Leftover text takes whatever flags are still set; mergeAdjacent then drops empty runs
        // and joins neighbours of equal style.
        buffer.flushTo(runs, bold, italic)
        return PdfStyledText(mergeAdjacent(runs))
    }

    private fun isThematicBreak(trimmed: String): Boolean {
        if (trimmed.length < 3) return false
        val marker = trimmed[0]
        if (marker != '-' && marker != '*' && marker != '_') return false
        return trimmed.all { it == marker }
    }

    private fun headingLevel(trimmed: String): Int? {
        if (!trimmed.startsWith("#")) return null
        val hashes = trimmed.takeWhile { it == '#' }.length
        // More than six hashes, or a hash run followed by something other than a space as in
        // "#tag", is not a heading.
        if (hashes !in 1..6) return null
        if (trimmed.length > hashes && trimmed[hashes] != ' ') return null
        return hashes
    }

    private fun stripHeadingMarkers(trimmed: String): String {
        var result = trimmed
        while (result.startsWith("#")) {
            result = result.dropWhile { it == '#' }.trimStart()
        }
        return result.trim()
    }

    private fun bulletContent(trimmed: String): String? {
        for (marker in listOf("- ", "* ", "+ ", "• ")) {
            // Unordered markers need a trailing space, so "-x" is paragraph text.
            if (trimmed.startsWith(marker)) return trimmed.removePrefix(marker).trim()
        }
        // Ordered items such as "3) Step" become bullets with text "3. Step", so both "." and ")"
        // render with a period.
        ORDERED_ITEM.matchEntire(trimmed)?.let { m ->
            return "${m.groupValues[1]}. ${m.groupValues[2]}".trim()
        }
        return null
    }

    private fun markerRun(text: String, start: Int, marker: Char): Int {
        var n = 0
        while (start + n < text.length && text[start + n] == marker) n++
        return n
    }

    private fun hasCloser(text: String, from: Int, marker: Char, tokenLen: Int): Boolean {
        var i = from
        while (i < text.length) {
            when {
                // Skips the escaped character, so "\*" is never taken as a closer.
                text[i] == '\\' -> i += 2
                text[i] == marker -> {
                    val run = markerRun(text, i, marker)
                    // A longer run also counts, so a two-character opener finds its closer in
                    // "***".
                    if (run >= tokenLen) return true
                    i += run
                }
                else -> i++
            }
        }
        return false
    }

    private fun flattenMarkers(source: String): String {
        // A link "[label](target)" keeps only its label text.
        var out = LINK.replace(source) { it.groupValues[1] }
        // "^^name^^" becomes bold, even when wrapped in one to three asterisks, so "**^^Foo^^**"
        // gives "**Foo**".
        out = ENTITY.replace(out) { "**${it.groupValues[1].trim()}**" }
        return out
    }

    private fun mergeAdjacent(runs: List<PdfInlineRun>): List<PdfInlineRun> {
        val merged = mutableListOf<PdfInlineRun>()
        for (run in runs) {
            if (run.text.isEmpty()) continue
            val last = merged.lastOrNull()
            if (last != null && last.style == run.style) {
                // Same-style neighbours are concatenated; PLAIN "a" followed by PLAIN "b" becomes
                // one PLAIN "ab".
                merged[merged.lastIndex] = last.copy(text = last.text + run.text)
            } else {
                merged.add(run)
            }
        }
        return merged
    }

    private fun forceItalic(styled: PdfStyledText): PdfStyledText = PdfStyledText(
        styled.runs.map { run ->
            val newStyle = when (run.style) {
                // Bold runs become bold italic; every other style, CODE included, becomes ITALIC.
                PdfInlineStyle.BOLD, PdfInlineStyle.BOLD_ITALIC -> PdfInlineStyle.BOLD_ITALIC
                else -> PdfInlineStyle.ITALIC
            }
            run.copy(style = newStyle)
        },
    )

    private fun flushParagraph(paragraph: MutableList<String>, blocks: MutableList<PdfBlock>) {
        if (paragraph.isEmpty()) return
        // Lines are trimmed and joined with single spaces before inline parsing, so an emphasis
        // span can start on one line and close on the next.
        val joined = paragraph.joinToString(" ") { it.trim() }.trim()
        paragraph.clear()
        if (joined.isBlank()) return
        blocks.add(PdfBlock(PdfBlockKind.PARAGRAPH, parseInline(joined)))
    }

    private fun StringBuilder.flushTo(
        runs: MutableList<PdfInlineRun>,
        bold: Boolean,
        italic: Boolean,
    ) {
        if (isEmpty()) return
        runs.add(PdfInlineRun(toString(), styleNow(bold, italic)))
        setLength(0)
    }

    private fun styleNow(bold: Boolean, italic: Boolean): PdfInlineStyle = when {
        bold && italic -> PdfInlineStyle.BOLD_ITALIC
        bold -> PdfInlineStyle.BOLD
        italic -> PdfInlineStyle.ITALIC
        else -> PdfInlineStyle.PLAIN
    }

    /**
     * One to three digits, then '.' or ')' and at least one whitespace character.
     */
    private val ORDERED_ITEM = Regex("^(\\d{1,3})[.)]\\s+(.*)$")
    private val LINK = Regex("\\[([^\\]]*)\\]\\([^)]*\\)")
    private val ENTITY = Regex("(?:\\*{1,3})?\\^\\^(?:\\*{1,3})?([^^*]+?)(?:\\*{1,3})?\\^\\^(?:\\*{1,3})?")
    private const val ESCAPABLE = "\\`*_{}[]()#+-.!>"
}

/**
 * Used for both block and inline parsing, so line endings are unified before either one scans.
 */
private fun String.normalize(): String = removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
