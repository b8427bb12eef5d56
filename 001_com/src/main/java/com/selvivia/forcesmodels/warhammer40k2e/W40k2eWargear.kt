/*
 * Immutable value pairing a wargear name with its special text.
 */
package com.selvivia.forcesmodels.warhammer40k2e

data class W40k2eWargear(val name: String, val special: String)
