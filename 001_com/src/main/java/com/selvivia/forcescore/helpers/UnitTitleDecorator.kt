/*
 * Picks a display style for a unit title by finding the first UnitTitlePattern whose marker
 * appears in the name and whose game-system filter admits the current system, falling back to
 * UnitTitleStyle.DEFAULT when none matches.
 */
package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.GameSystem

object UnitTitleDecorator {

    fun detectPattern(unitName: String, gameSystem: GameSystem): UnitTitlePattern? {
        // Entries are checked in declaration order, so a name holding both markers gets LEGENDS.
        return UnitTitlePattern.entries.firstOrNull { pattern ->
            pattern.matches(unitName) && pattern.appliesTo(gameSystem)
        }
    }

    fun getStyle(unitName: String, gameSystem: GameSystem, isDarkMode: Boolean): UnitTitleStyle {
        val pattern = detectPattern(unitName, gameSystem)
        return pattern?.getStyle(isDarkMode) ?: UnitTitleStyle.DEFAULT
    }

    @Deprecated("Use getStyle with isDarkMode parameter", ReplaceWith("getStyle(unitName, gameSystem, true)"))
    fun getStyle(unitName: String, gameSystem: GameSystem): UnitTitleStyle {
        return getStyle(unitName, gameSystem, isDarkMode = true)
    }

    fun isLegends(unitName: String, gameSystem: GameSystem): Boolean {
        return UnitTitlePattern.LEGENDS.matches(unitName) && 
               UnitTitlePattern.LEGENDS.appliesTo(gameSystem)
    }

    fun isIndex(unitName: String, gameSystem: GameSystem): Boolean {
        // Tests INDEX directly, so a name with both markers returns true here even though
        // detectPattern picks LEGENDS.
        return UnitTitlePattern.INDEX.matches(unitName) && 
               UnitTitlePattern.INDEX.appliesTo(gameSystem)
    }
}
