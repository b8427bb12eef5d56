package com.selvivia.mathhammerk

/**
 * Breakdown of one run of [Warhammer40KFlow].
 */
data class Warhammer40KResult(
        val totalDamage: Int,
        val modelsKilled: Int,
        val criticalHits: Int,
        val wastedDamage: Int)
