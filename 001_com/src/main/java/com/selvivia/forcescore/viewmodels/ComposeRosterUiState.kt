/*
 * Holds the immutable state of the roster-creation screen: the roster name and whether it is
 * valid, the chosen and available repositories, progress and error flags, a navigation trigger,
 * forces-account save options and an optional repository update notice.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.repository.RepositoryUpdateNoticeState

/**
 * The name defaults to "Debug Roster" in debug mode, but isNameValid still starts false.
 */
data class ComposeRosterUiState(
    val rosterName: String = getDefaultRosterName(),
    val selectedRepository: RepositoryData? = null,
    val availableRepositories: List<RepositoryData> = emptyList(),
    val isCreating: Boolean = false,
    val showError: Boolean = false,
    val errorMessage: String = "",
    val isNameValid: Boolean = false,
    val shouldNavigateToForceMakeup: Boolean = false,
    val saveToForcesAccount: Boolean = false,
    val canOfferForcesAccountSave: Boolean = false,
    val forcesAccountSignedIn: Boolean = false,
    val forcesAccountStorageFull: Boolean = false,
    val updateNotice: RepositoryUpdateNoticeState? = null
)
