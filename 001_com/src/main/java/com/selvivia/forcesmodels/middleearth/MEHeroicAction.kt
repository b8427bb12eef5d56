/*
 * Names a heroic action; equality and hashing compare only that name.
 */
package com.selvivia.forcesmodels.middleearth

data class MEHeroicAction(val name: String)
