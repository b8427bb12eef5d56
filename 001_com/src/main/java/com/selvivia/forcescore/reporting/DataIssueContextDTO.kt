package com.selvivia.forcescore.reporting

import kotlinx.serialization.Serializable

/**
 * Context information for where the user encountered the data issue.
 */
@Serializable
data class DataIssueContextDTO(
    val gameSystemId: String? = null,
    val gameSystemName: String,
    val catalogueId: String? = null,
    val catalogueName: String? = null,
    val repository: DataIssueRepositoryDTO? = null,
    val selectionPath: List<String>? = null,
    val entryId: String? = null,
    val validationMessage: String? = null,
    val searchTerm: String? = null
)
