package com.selvivia.forcescore.reporting

/**
 * What a data-issue report starts from: the assembled context, an optional default category,
 * and a subject line.
 */
data class DataIssueLaunch(
    val context: DataIssueContextDTO,
    val defaultCategory: DataIssueCategory? = null,
    val subject: String,
)
