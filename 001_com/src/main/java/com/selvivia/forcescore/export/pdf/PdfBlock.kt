package com.selvivia.forcescore.export.pdf

/**
 * @property [map] optional map descriptor for [PdfBlockKind.DEPLOYMENT_MAP] blocks.
 */
data class PdfBlock(
    val kind: PdfBlockKind,
    val text: PdfStyledText = PdfStyledText.EMPTY,
    val label: String? = null,
    val indentLevel: Int = 0,
    val spacerPoints: Float = 0f,
    val map: PdfMapBlock? = null,
    val keepWithNext: Boolean = false,
)
