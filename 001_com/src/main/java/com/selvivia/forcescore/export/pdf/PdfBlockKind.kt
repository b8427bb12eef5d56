package com.selvivia.forcescore.export.pdf

/**
 * The full palette of block types the document model can express.
 * [DEPLOYMENT_MAP] blocks carry an optional [PdfBlock.map] descriptor.
 */
enum class PdfBlockKind {
    /**
     * Only DEPLOYMENT_MAP blocks read PdfBlock.map, and even there it may be null.
     */
    DOCUMENT_TITLE,
    SUBTITLE,
    SECTION_HEADING,
    SUB_HEADING,
    PARAGRAPH,
    BULLET,
    KEY_VALUE,
    CAPTION,
    DIVIDER,
    SPACER,
    DEPLOYMENT_MAP,
}
