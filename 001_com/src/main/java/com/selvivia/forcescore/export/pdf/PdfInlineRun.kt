/*
 * One stretch of text in a single inline style, plain unless given.
 */
package com.selvivia.forcescore.export.pdf

data class PdfInlineRun(
    val text: String,
    val style: PdfInlineStyle = PdfInlineStyle.PLAIN,
)
