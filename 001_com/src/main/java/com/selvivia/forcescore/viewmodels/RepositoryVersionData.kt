/*
 * Immutable value pairing a version name with its game system filename.
 */
package com.selvivia.forcescore.viewmodels

data class RepositoryVersionData (
    val name: String,
    val gameSystemFilename: String
)
