/*
 * Result of a successful submission: the issue id and whether an attachment was uploaded.
 */
package com.selvivia.forcescore.reporting

data class DataIssueSubmitted(val id: String, val attachmentUploaded: Boolean)
