/*
 * No-argument function object that calls the selection callback with its stored catalogue string.
 */
package com.selvivia.forcescore.compose.forcelist

private class SelectCatalogue(
    private val onCatalogueSelected: (String) -> Unit,
    private val catalogue: String
) : () -> Unit {
    override fun invoke() {
        onCatalogueSelected(catalogue)
    }
}
