/*
 * Defines an ability as a named value with game-system identity.
 */
package com.selvivia.forcesmodels

interface AbilityInterface:GameSystemIdentifiableInterface {
    val id: String
    val name: String
    val value: String
}
