/*
 * Three row kinds for a hierarchical catalogue list; groups and top-level sub-groups start
 * collapsed unless isExpanded is passed.
 */
package com.selvivia.forcescore.viewmodels

// Sealed class for hierarchical catalogue display
sealed class CatalogueDisplayItem {
    data class Catalogue(val name: String) : CatalogueDisplayItem()

    data class Group(
        val name: String,
        val items: List<GroupItem>,
        val isExpanded: Boolean = false
    ) : CatalogueDisplayItem()

    /**
     * Lists catalogue names under one baseName.
     */
    data class TopLevelSubGroup(
        val baseName: String,
        val catalogues: List<String>,
        val isExpanded: Boolean = false
    ) : CatalogueDisplayItem()
}
