/*
 * When invoked, this function object passes the name of its catalogue group item to the selection
 * callback.
 */
package com.selvivia.forcescore.compose.forcelist

import com.selvivia.forcescore.viewmodels.GroupItem

internal class SelectGroupCatalogue(
    private val onCatalogueSelected: (String) -> Unit,
    private val groupItem: GroupItem
) : () -> Unit {
    override fun invoke() {
        // Any GroupItem that is not GroupItem.Catalogue fails this cast with ClassCastException.
        onCatalogueSelected((groupItem as GroupItem.Catalogue).name)
    }
}
