package com.selvivia.forcescore.export.pdf

/**
 * Central source of truth for PDF geometry, typography, and tuning
 * constants.
 *
 * Points = 1/72 inch.
 */
object ForcesPdfLayout {

    // ── Page sizes (points) ──
    const val LETTER_WIDTH = 612f
    const val LETTER_HEIGHT = 792f
    const val A4_WIDTH = 595f
    const val A4_HEIGHT = 842f

    // ── Margins / content box ──
    const val MARGIN_LEFT = 54f
    const val MARGIN_RIGHT = 54f
    const val MARGIN_TOP = 54f
    /**
     * Must stay larger than FOOTER_RULE_FROM_BOTTOM (44), so the footer rule and the text at 30
     * sit inside the bottom margin, under the body.
     */
    const val MARGIN_BOTTOM = 64f

    // Letter-paper regions (US/CA/MX, plus other regions commonly treated
    // like US Letter); everything else gets A4. Compared case-insensitively.
    private val LETTER_REGIONS = setOf("US", "CA", "MX", "PH", "CL", "CO")

    // ── Footer ──
    const val FOOTER_BASELINE_FROM_BOTTOM = 30f

    // Rule between the body and the footer text. Distance measured from the
    // bottom of the page, like the footer baseline itself.
    const val FOOTER_RULE_FROM_BOTTOM = 44f
    const val FOOTER_RULE_WIDTH = 0.5f
    const val FOOTER_FONT_SIZE = 8f

    // ── Line-height multipliers ──
    const val BODY_LINE_HEIGHT_MULTIPLIER = 1.4f
    const val HEADING_LINE_HEIGHT_MULTIPLIER = 1.2f

    // ── Bullets / indentation ──
    // Bullet character U+2022 (•).
    const val BULLET_GLYPH = "•"
    const val BULLET_TEXT_INDENT = 14f
    const val NESTED_INDENT_STEP = 14f
    const val MAX_INDENT_LEVEL = 4

    // ── Key-value blocks ──
    // Fixed label column + value offset; a label wider than the column
    // pushes the value right.
    const val KEY_VALUE_LABEL_WIDTH = 92f
    const val KEY_VALUE_GUTTER = 8f

    // ── Section rules ──
    // Offset of the rule from the heading.
    const val SECTION_RULE_OFFSET = 5f
    const val SECTION_RULE_WIDTH = 0.75f

    // ── Deployment map ──
    // Fit box for the map: fraction of content width and point cap on height.
    const val MAP_MAX_WIDTH_FRACTION = 0.72f
    const val MAP_MAX_HEIGHT = 260f
    const val MAP_BORDER_WIDTH = 0.75f

    // Scale factor used when rasterizing the map.
    const val MAP_RASTER_SCALE = 3

    // ── Orphan / widow / page-break heuristics ──
    const val MIN_ORPHAN_LINES = 2
    const val MIN_WIDOW_LINES = 2
    const val MIN_SPACE_AFTER_HEADING = 52f

    // ── Page cap ──
    const val MAX_PAGES = 60

    // ── Colors (0xRRGGBB) ──
    const val COLOR_TEXT = 0x111111
    const val COLOR_MUTED = 0x5F6B7A
    const val COLOR_ACCENT = 0x1F3A5F
    const val COLOR_RULE = 0xD0D5DB
    const val COLOR_CODE_BG = 0xF1F3F5
    const val COLOR_MAP_BOARD = 0xF2F2F2
    const val COLOR_MAP_STROKE = 0x9AA0A6

    /**
     * Letter gives 612 − 108 = 504pt; A4 gives 595 − 108 = 487pt.
     */
    fun contentWidth(pageWidth: Float): Float =
        pageWidth - MARGIN_LEFT - MARGIN_RIGHT

    /**
     * Measured from the top of the page. Letter gives 792 − 64 = 728; A4 gives 842 − 64 = 778.
     */
    fun contentBottom(pageHeight: Float): Float =
        pageHeight - MARGIN_BOTTOM

    fun isLetterRegion(regionCode: String?): Boolean =
        regionCode?.uppercase() in LETTER_REGIONS

    fun pageWidth(regionCode: String?): Float =
        if (isLetterRegion(regionCode)) LETTER_WIDTH else A4_WIDTH

    fun pageHeight(regionCode: String?): Float =
        if (isLetterRegion(regionCode)) LETTER_HEIGHT else A4_HEIGHT

    fun fontSize(kind: PdfBlockKind): Float = when (kind) {
        // No else branch: adding a PdfBlockKind will not compile until it is given a size here.
        // Non-text kinds get 0 so their lineHeight is 0.
        PdfBlockKind.DOCUMENT_TITLE -> 22f
        PdfBlockKind.SUBTITLE -> 10.5f
        PdfBlockKind.SECTION_HEADING -> 14f
        PdfBlockKind.SUB_HEADING -> 11.5f
        PdfBlockKind.PARAGRAPH,
        PdfBlockKind.BULLET,
        PdfBlockKind.KEY_VALUE,
        -> 10f
        PdfBlockKind.CAPTION -> 8.5f
        PdfBlockKind.DIVIDER,
        PdfBlockKind.SPACER,
        PdfBlockKind.DEPLOYMENT_MAP,
        -> 0f
    }

    fun lineHeight(kind: PdfBlockKind): Float {
        val multiplier = when (kind) {
            PdfBlockKind.DOCUMENT_TITLE,
            PdfBlockKind.SECTION_HEADING,
            PdfBlockKind.SUB_HEADING,
            -> HEADING_LINE_HEIGHT_MULTIPLIER
            else -> BODY_LINE_HEIGHT_MULTIPLIER
        }
        // Paragraph 10 × 1.4 = 14pt; section heading 14 × 1.2 = 16.8pt. SUBTITLE and CAPTION use
        // the body multiplier.
        return fontSize(kind) * multiplier
    }

    /** Gap before the block. */
    fun spaceBefore(kind: PdfBlockKind): Float = when (kind) {
        PdfBlockKind.SECTION_HEADING -> 18f
        PdfBlockKind.SUB_HEADING -> 11f
        PdfBlockKind.DIVIDER -> 10f
        PdfBlockKind.DEPLOYMENT_MAP -> 8f
        else -> 0f
    }

    /** Gap after the block, below it. */
    fun spaceAfter(kind: PdfBlockKind): Float = when (kind) {
        // Exhaustive like fontSize, unlike spaceBefore, whose else gives 0 for unlisted kinds.
        PdfBlockKind.DOCUMENT_TITLE -> 4f
        PdfBlockKind.SUBTITLE -> 16f
        PdfBlockKind.SECTION_HEADING -> 9f
        PdfBlockKind.SUB_HEADING -> 5f
        PdfBlockKind.PARAGRAPH -> 8f
        PdfBlockKind.BULLET -> 3f
        PdfBlockKind.KEY_VALUE -> 4f
        PdfBlockKind.CAPTION -> 6f
        PdfBlockKind.DIVIDER -> 10f
        PdfBlockKind.SPACER -> 0f
        PdfBlockKind.DEPLOYMENT_MAP -> 12f
    }

    fun keyValueValueOffset(labelWidth: Float): Float =
        maxOf(KEY_VALUE_LABEL_WIDTH, labelWidth) + KEY_VALUE_GUTTER

    fun indentPoints(level: Int): Float =
        level.coerceIn(0, MAX_INDENT_LEVEL) * NESTED_INDENT_STEP

    fun metrics(regionCode: String?): ForcesPdfPageMetrics {
        // Width and height come from the same region, so a page never mixes a Letter width with an
        // A4 height.
        val w = pageWidth(regionCode)
        val h = pageHeight(regionCode)
        return ForcesPdfPageMetrics(
            pageWidth = w,
            pageHeight = h,
            marginLeft = MARGIN_LEFT,
            marginRight = MARGIN_RIGHT,
            marginTop = MARGIN_TOP,
            contentWidth = contentWidth(w),
            contentBottom = contentBottom(h),
            footerBaselineFromBottom = FOOTER_BASELINE_FROM_BOTTOM,
            footerRuleFromBottom = FOOTER_RULE_FROM_BOTTOM,
            footerRuleWidth = FOOTER_RULE_WIDTH,
            footerFontSize = FOOTER_FONT_SIZE,
            bulletGlyph = BULLET_GLYPH,
            bulletTextIndent = BULLET_TEXT_INDENT,
            sectionRuleOffset = SECTION_RULE_OFFSET,
            sectionRuleWidth = SECTION_RULE_WIDTH,
            mapMaxWidthFraction = MAP_MAX_WIDTH_FRACTION,
            mapMaxHeight = MAP_MAX_HEIGHT,
            mapBorderWidth = MAP_BORDER_WIDTH,
            minOrphanLines = MIN_ORPHAN_LINES,
            minWidowLines = MIN_WIDOW_LINES,
            minSpaceAfterHeading = MIN_SPACE_AFTER_HEADING,
            maxPages = MAX_PAGES,
            colorText = COLOR_TEXT,
            colorMuted = COLOR_MUTED,
            colorAccent = COLOR_ACCENT,
            colorRule = COLOR_RULE,
            colorCodeBg = COLOR_CODE_BG,
            captionFontSize = fontSize(PdfBlockKind.CAPTION),
            captionLineHeight = lineHeight(PdfBlockKind.CAPTION),
        )
    }
}
