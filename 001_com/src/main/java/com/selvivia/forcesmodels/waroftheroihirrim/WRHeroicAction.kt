/*
 * Holds only a heroic action's name, with data-class equality.
 */
package com.selvivia.forcesmodels.waroftheroihirrim

data class WRHeroicAction(
    val name: String
)
