/*
 * Holds the inputs of one simulated attack; attacker fields are mutable, defender fields fixed
 * once built.
 */
package com.selvivia.mathhammerk

/**
 * Attacks and damage are strings passed to Mathhammer.formula; a null reduction or invulnerable
 * save means none applies.
 */
data class Warhammer40KFlowParams(
        var attacks: String,
        var attackers: Int,
        var toHit: Int,
        var rerollHitsRollsOf: Int,
        var autoHits: Boolean,
        var rerollWoundRollsOf: Int,
        var strength: Int,
        var armourPenetration: Int,
        var damage: String,
        val defenderToughness: Int,
        val defenderSave: Int,
        val defenderCover: Int,
        val defenderReducesAPBy: Int?,
        val defenderReducesDamageBy: Int?,
        val defenderInvulnerableSave: Int?,
        val defenderHealth: Int = 1) : FlowParams
