package com.selvivia.forcescore.repository

/**
 * title is the trimmed first message line; an empty message gives an empty title.
 */
data class GitHubCommit(
    val sha: String,
    val message: String,
    val date: String,
    val author: String = ""
) {
    /** First line of the commit message (the title). */
    val title: String get() = message.lineSequence().firstOrNull()?.trim()?.toString() ?: ""
}
