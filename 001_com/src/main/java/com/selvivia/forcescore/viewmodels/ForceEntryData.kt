/*
 * Identifies a force entry by id and name, with an optional catalogue id.
 */
package com.selvivia.forcescore.viewmodels

data class ForceEntryData(
    val id: String,
    val name: String,
    val catalogueId: String? = null
)
