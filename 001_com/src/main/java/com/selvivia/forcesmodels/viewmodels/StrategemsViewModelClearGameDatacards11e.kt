/*
 * Removes the game datacards stored under the "11th" key.
 */
package com.selvivia.forcesmodels.viewmodels

internal fun StrategemsViewModel.clearGameDatacards11e() {
    gameDatacardsStore.clear("11th")
}
