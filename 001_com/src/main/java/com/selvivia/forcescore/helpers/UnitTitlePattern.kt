/*
 * Pairs each title marker with a dark style, a light style and an optional set of game systems,
 * and UnitTitleDecorator tests the markers in declaration order.
 */
package com.selvivia.forcescore.helpers

import com.selvivia.forcescore.constants.UnitTitleConstants
import com.selvivia.forcesmodels.GameSystem

enum class UnitTitlePattern(
    val pattern: String,
    val styleDark: UnitTitleStyle,
    val styleLight: UnitTitleStyle,
    val applicableGameSystems: Set<GameSystem>?
) {
    LEGENDS(
        pattern = "[Legends]",
        styleDark = UnitTitleStyle.LEGENDS_DARK,
        styleLight = UnitTitleStyle.LEGENDS_LIGHT,
        applicableGameSystems = UnitTitleConstants.GameSystemFilters.LEGENDS_SYSTEMS
    ),
    INDEX(
        pattern = "[Index]",
        styleDark = UnitTitleStyle.INDEX_DARK,
        styleLight = UnitTitleStyle.INDEX_LIGHT,
        applicableGameSystems = UnitTitleConstants.GameSystemFilters.INDEX_SYSTEMS
    );

    /**
     * The substring test is case-sensitive and needs the brackets, so "[legends]" or a bare
     * "Legends" does not match.
     */
    fun matches(unitName: String): Boolean = unitName.contains(pattern)

    fun appliesTo(gameSystem: GameSystem): Boolean {
        // A null set means no filter, so the pattern applies to every game system.
        return applicableGameSystems?.contains(gameSystem) ?: true
    }

    fun getStyle(isDarkMode: Boolean): UnitTitleStyle {
        return if (isDarkMode) styleDark else styleLight
    }
}
