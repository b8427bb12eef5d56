/*
 * Sort key, ascending unless descending is set, with optional selection callback.
 */
package com.selvivia.forcescore.compose.unitdetail

data class W40kWeaponSortConfig(
    val key: String,
    val descending: Boolean = false,
    val onSelect: ((String) -> Unit)? = null
)
