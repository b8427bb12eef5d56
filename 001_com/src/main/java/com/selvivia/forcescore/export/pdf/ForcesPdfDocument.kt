package com.selvivia.forcescore.export.pdf

/**
 * A document is a flat list of [blocks] plus a header/footer identity.
 */
data class ForcesPdfDocument(
    /** PDF title. */
    val title: String,
    /** Identity line under the title. */
    val subtitle: String,
    /** Footer caption. */
    val footerLeft: String,
    val suggestedFileName: String,
    val blocks: List<PdfBlock>,
)
