/*
 * Lets a type expose the game system it belongs to.
 */
package com.selvivia.forcesmodels

interface GameSystemIdentifiableInterface {
    val gameSystem: GameSystem
}
