/*
 * Styles a text run can take; BOLD_ITALIC is one combined value.
 */
package com.selvivia.forcescore.export.pdf

enum class PdfInlineStyle {
    PLAIN,
    BOLD,
    ITALIC,
    BOLD_ITALIC,
    CODE,
}
