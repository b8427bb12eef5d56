package com.selvivia.forcescore.appdatabase.scoring

import com.selvivia.forcesmodels.scoring.UndoableAction

/**
 * Maps an undoable action to the entry kept for redo.
 */
private fun UndoableAction.toRedoEntry(): RedoEntry = when (this) {
    is UndoableAction.Scored -> RedoEntry.ScoredRef(event.id)
    is UndoableAction.HandChanged -> RedoEntry.HandChanged(change)
}

/**
 * Content equality between two score events.
 */
private fun ScoreEventVO.sameContent(other: ScoreEventVO): Boolean =
    sessionId == other.sessionId &&
    scoringEventId == other.scoringEventId &&
    eventType == other.eventType &&
    targetHandIndex == other.targetHandIndex &&
    amount == other.amount &&
    authorSequence == other.authorSequence &&
    source == other.source &&
    authorName == other.authorName &&
    comment == other.comment &&
    baseScore == other.baseScore &&
    isOverride == other.isOverride &&
    isUndone == other.isUndone &&
    appliesA == other.appliesA &&
    appliesB == other.appliesB

/**
 * Content equality between two scoring sessions.
 */
private fun ScoringSessionVO.sameContent(other: ScoringSessionVO): Boolean =
    appPlayerId == other.appPlayerId &&
    scenarioId == other.scenarioId &&
    appTableId == other.appTableId &&
    activeHandIndex == other.activeHandIndex &&
    handACards == other.handACards &&
    handBCards == other.handBCards &&
    handAName == other.handAName &&
    handBName == other.handBName &&
    isActive == other.isActive &&
    handADealtCards == other.handADealtCards &&
    handBDealtCards == other.handBDealtCards
