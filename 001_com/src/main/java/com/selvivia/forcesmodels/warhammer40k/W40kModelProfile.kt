/*
 * Describes one stat profile: its costs plus each characteristic, all held as text rather than
 * numbers.
 */
package com.selvivia.forcesmodels.warhammer40k

interface W40kModelProfile {
    val id: String
    val name: String
    val points: Int
    val power: Int
    val primaryCost: String

    val movement: String
    val weaponSkill: String
    val ballisticSkill: String
    val objectiveControl: String
    val toughness: String
    val wounds: String
    val leadership: String
    val save: String
}
