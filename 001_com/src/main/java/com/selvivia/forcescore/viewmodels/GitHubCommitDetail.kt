package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.repository.GitHubCommitPersonDTO
import kotlinx.serialization.Serializable

/** The `commit` object of a GitHub commit response: who committed it and when. */
@Serializable
data class GitHubCommitDetail(
    val committer: GitHubCommitPersonDTO = GitHubCommitPersonDTO()
)
