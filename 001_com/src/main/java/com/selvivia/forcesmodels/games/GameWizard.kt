package com.selvivia.forcesmodels.games

import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.viewmodels.GameSystemCatalog
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemStatus

/**
 * Rules for the game wizard: its steps and the game systems it offers.
 */
object GameWizard {
    /**
     * Only played games get the RESULT step, giving four steps instead of three.
     */
    fun steps(isPlayed: Boolean): List<GameWizardStep> =
        if (isPlayed) listOf(
            GameWizardStep.GAME_SYSTEM,
            GameWizardStep.MATCHUP,
            GameWizardStep.SETUP,
            GameWizardStep.RESULT,
        ) else listOf(GameWizardStep.GAME_SYSTEM, GameWizardStep.MATCHUP, GameWizardStep.SETUP)

    /** Game systems offered by the wizard. */
    fun getSelectableGameSystems(): List<GameSystem> =
        GameSystem.values().filter {
            it != GameSystem.generic &&
                !it.isDiscoveryOnlyAlias &&
                it.readingSupport != GameSystemStatus.unsupported &&
                GameSystemUtils.isGameSystemEnabled(it)
        }

    /**
     * The selectable game systems grouped into one family per game, newest edition first with its
     * older editions behind, ordered as in the game system catalogue.
     */
    fun getGameSystemFamilies(): List<GameSystemFamily> {
        // Catalogue order by edition-less name. distinct keeps the first position of each name.
        val order = GameSystemCatalog.available
            .map { it.gameSystem.displayNameWithoutEdition() }
            .distinct()
        // Families missing from the catalogue sort last. sortedBy is stable, so they keep
        // groupBy's order.
        return getSelectableGameSystems()
            .groupBy { it.displayNameWithoutEdition() }
            .map { (title, systems) ->
                val newestFirst = systems.sortedByDescending { it.ordinal }
                // first() cannot fail because groupBy never yields an empty group. A higher
                // ordinal counts as newer.
                GameSystemFamily(title, newestFirst.first(), newestFirst.drop(1))
            }
            .sortedBy { order.indexOf(it.title).let { i -> if (i < 0) Int.MAX_VALUE else i } }
    }

    fun familyOf(system: GameSystem?): GameSystemFamily? {
        if (system == null) return null
        // The families are rebuilt on every call.
        return getGameSystemFamilies().firstOrNull { it.editions.contains(system) }
    }

    fun canAdvance(step: GameWizardStep, gameSystem: GameSystem?): Boolean =
        when (step) {
            // Only the system step blocks advancing, until a system is chosen.
            GameWizardStep.GAME_SYSTEM -> gameSystem != null
            GameWizardStep.MATCHUP,
            GameWizardStep.SETUP,
            GameWizardStep.RESULT,
                -> true
        }

    /**
     * Resolves a stored value to a game system: by exact enum name, or else the newest selectable
     * edition with that short name.
     */
    fun resolveGameSystem(stored: String?): GameSystem? {
        // Null or whitespace-only input resolves to null.
        val value = stored?.trim().orEmpty()
        if (value.isEmpty()) return null
        // An exact enum name matches even when that system is not selectable. The short-name
        // fallback only returns selectable systems.
        return GameSystem.values().firstOrNull { it.name == value }
            ?: gameSystemForShortName(value)
    }

    /** The newest selectable edition sharing the given bare system code, if any. */
    fun gameSystemForShortName(shortName: String): GameSystem? =
        getSelectableGameSystems()
            .filter { it.shortName() == shortName }
            .maxByOrNull { it.ordinal }

    /** True when no game system is chosen or the roster's short name matches the chosen one. */
    fun rosterMatches(gameSystem: GameSystem?, rosterGameSystemShortName: String): Boolean =
        gameSystem == null || gameSystem.shortName() == rosterGameSystemShortName

    /**
     * Converts the zero-based index to one-based, so index 0 of three steps shows 1 of 3.
     */
    fun progressLabel(index: Int, steps: List<GameWizardStep>): String =
        AppCopy.gamesWizardStepIndicator(index + 1, steps.size)

    /**
     * Any index past the end also counts as last. With no steps lastIndex is -1, so this is always
     * true.
     */
    fun isLastStep(index: Int, steps: List<GameWizardStep>): Boolean = index >= steps.lastIndex

    /**
     * coerceAtLeast keeps the upper bound at 0 or more; otherwise coerceIn would throw on an empty
     * list.
     */
    fun clampIndex(index: Int, steps: List<GameWizardStep>): Int =
        index.coerceIn(0, (steps.size - 1).coerceAtLeast(0))
}
