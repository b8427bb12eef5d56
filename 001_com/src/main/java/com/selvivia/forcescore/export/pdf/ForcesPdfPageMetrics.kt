package com.selvivia.forcescore.export.pdf

/**
 * Page metrics for the PDF export.
 *
 * Holds the geometry, typography, pagination and color settings used when
 * laying out pages.
 */
data class ForcesPdfPageMetrics(
    // --- Page size ---
    /** Page width in points. */
    val pageWidth: Float,
    /** Page height in points. */
    val pageHeight: Float,

    // --- Margins ---
    val marginLeft: Float,
    val marginRight: Float,
    val marginTop: Float,

    // --- Derived geometry ---
    val contentWidth: Float,
    /** Lowest vertical position available for content. */
    val contentBottom: Float,

    // --- Footer ---
    /** Footer baseline distance from the page bottom (pt). */
    val footerBaselineFromBottom: Float,
    /** Footer rule distance from the page bottom (pt). */
    val footerRuleFromBottom: Float,
    /** Footer rule stroke width (pt). */
    val footerRuleWidth: Float,
    /** Footer font size (pt). */
    val footerFontSize: Float,

    // --- Bullets ---
    /** Bullet glyph. */
    val bulletGlyph: String,
    /** Indent of bullet text after the glyph. */
    val bulletTextIndent: Float,

    // --- Section dividers ---
    /** Vertical offset from a heading baseline to a lead-in rule. */
    val sectionRuleOffset: Float,
    /** Width of a lead-in section rule. */
    val sectionRuleWidth: Float,

    // --- Map ---
    /** Map maximum width as a fraction of `contentWidth`. */
    val mapMaxWidthFraction: Float,
    /** Maximum vertical span for a rendered map outline. */
    val mapMaxHeight: Float,
    val mapBorderWidth: Float,

    // --- Layout anti-patterns ---
    /** Keep at least this many lines of a block before breaking. */
    val minOrphanLines: Int,
    /** Carry at least this many lines of a block onto the next page. */
    val minWidowLines: Int,
    /** A heading needs at least this much remaining space to start below. */
    val minSpaceAfterHeading: Float,

    // --- Page budget ---
    val maxPages: Int,

    // --- Color palette (ARGB) ---
    val colorText: Int,
    val colorMuted: Int,
    val colorAccent: Int,
    val colorRule: Int,
    val colorCodeBg: Int,

    // --- Caption typography ---
    val captionFontSize: Float,
    val captionLineHeight: Float,
)
