package com.selvivia.forcescore.reporting

/**
 * A user-authored data-issue report together with its context.
 *
 * @property rosterBytes optional roster attachment bytes.
 * @property rosterFilename optional filename for the roster attachment.
 */
data class DataIssueReport(
    val category: DataIssueCategory,
    val details: String,
    val context: DataIssueContextDTO,
    val rosterBytes: ByteArray? = null,
    val rosterFilename: String? = null,
)
