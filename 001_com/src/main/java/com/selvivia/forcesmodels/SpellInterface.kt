/*
 * Describes a spell with its casting value and range, all kept as strings.
 */
package com.selvivia.forcesmodels

interface SpellInterface: GameSystemIdentifiableInterface {
    val id: String
    val name: String
    val details: String
    val castingValue: String
    val range: String
}
