package com.selvivia.forcescore.compose.games

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.selvivia.forcesmodels.games.GameWizard
import com.selvivia.forcesmodels.games.GameWizardStep

/**
 * Wizard navigation over [GameFormState]: step list per the played flag,
 * clamped index, next/back with edge guards (first step never backs past 0,
 * last step never advances). The index slot is injected; index mutations are
 * snapshot writes, so navigation recomposes exactly like direct state.
 */
@Stable
class GameWizardController(
    private val state: GameFormState,
    private val indexState: MutableState<Int>,
) {
    /**
     * Can fall outside the current step list when the played flag changes which steps exist; read
     * it only through index.
     */
    private var rawIndex by indexState

    val steps: List<GameWizardStep> get() = GameWizard.steps(state.isPlayed)

    /**
     * Clamped on every read, so step never indexes past the end when the step list shrinks.
     */
    val index: Int get() = GameWizard.clampIndex(rawIndex, steps)

    val step: GameWizardStep get() = steps[index]

    val isFirst: Boolean get() = index == 0

    val isLast: Boolean get() = GameWizard.isLastStep(index, steps)

    val canAdvance: Boolean get() = GameWizard.canAdvance(step, state.gameSystem)

    val progressLabel: String get() = GameWizard.progressLabel(index, steps)

    fun next() {
        // Writes from the clamped index, so a stale out-of-range raw value is replaced rather than
        // incremented.
        if (!isLast) rawIndex = index + 1
    }

    fun back() {
        if (!isFirst) rawIndex = index - 1
    }
}
