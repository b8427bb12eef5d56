/*
 * Immutable bundle of an id, title, optional icon name, charts and attack settings.
 */
package com.selvivia.forcescore.models

/**
 * Defaults give no charts, zero attacks, ballisticSkill 4 and neither variable flag set.
 */
data class ChartViewModel(
    val id: String,
    val title: String,
    val iconName: String? = null,
    val charts: List<ChartData> = emptyList(),
    val attacks: Int = 0,
    val ballisticSkill: Int = 4,
    val isVariableAttacks: Boolean = false,
    val isVariableBallisticSkill: Boolean = false
)
