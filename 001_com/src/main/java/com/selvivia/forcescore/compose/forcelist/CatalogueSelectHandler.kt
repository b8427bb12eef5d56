/*
 * Turns a tap on a Catalogue item into a no-argument callback that reports its name.
 */
package com.selvivia.forcescore.compose.forcelist

import com.selvivia.forcescore.viewmodels.CatalogueDisplayItem

/** Passes the tapped Catalogue's name to [onCatalogueSelected]. */
private class CatalogueSelectHandler(
    private val onCatalogueSelected: (String) -> Unit,
    private val item: CatalogueDisplayItem
) : Function0<Unit> {
    override fun invoke() {
        // Throws ClassCastException unless item is a Catalogue.
        onCatalogueSelected((item as CatalogueDisplayItem.Catalogue).name)
    }
}
