package com.selvivia.forcescore.reporting

import kotlinx.serialization.Serializable

/** Summary row of a data issue; category and status are kept raw and parsed on access. */
@Serializable
data class DataIssueSummaryDTO(
    val id: String,
    val category: String,
    val status: String,
    val catalogueId: String? = null,
    val entryId: String? = null,
    val upstreamUrl: String? = null,
    val createdAt: String,
) {
    /**
     * Computed getters with no backing field, so they are not serialized and the raw strings are
     * parsed again on every access.
     */
    val categoryValue: DataIssueCategory get() = DataIssueCategory.fromRaw(category)
    val statusValue: DataIssueStatus get() = DataIssueStatus.fromRaw(status)
}
