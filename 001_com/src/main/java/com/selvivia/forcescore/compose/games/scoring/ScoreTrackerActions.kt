package com.selvivia.forcescore.compose.games.scoring

import com.selvivia.forcesmodels.scoring.ManualScoringConfiguration

/**
 * Bundles the score tracker's mutation callbacks into a single value.
 */
data class ScoreTrackerActions(
    val onScore: (
        attackerId: String,
        targetId: String,
        rawDamage: Int,
        sourceType: String,
        sourceId: String?,
        breakdownJson: String?,
    ) -> Unit,
    val onUndo: (String) -> Unit,
    val onRedo: () -> Unit,
    val onRemoveEvent: (String) -> Unit,
    val onSetRound: (Int) -> Unit,
    val onSelectSource: (String, String) -> Unit,
    val onSelectGroup: (String, String) -> Unit,
    val onDiscardGroup: (String, String) -> Unit,
    val onCompleteSource: (String, String) -> Unit,
    val onDiscardSource: (String, String) -> Unit,
    val onRestoreSource: (String, String) -> Unit,
    val onDeselectSource: (String, String) -> Unit,
    val onStartRuleset: (
        rulesetId: String,
        rulesetName: String?,
        playerJson: String,
        modeId: String,
        resultJson: String?,
        sourceMeleeJson: String?,
    ) -> Unit,
    val onStartManual: (
        categories: List<ManualScoringConfiguration.Category>,
        positiveCap: Int,
        negativeCap: Int,
    ) -> Unit,
    val onStartQuick: () -> Unit,
    val onReset: () -> Unit,
    val onUpdateSecondaryModes: (gameId: String, secondaryModesJson: String?) -> Unit,
    val onAdjustResource: (playerId: String, gameId: String, delta: Int) -> Unit,
)
