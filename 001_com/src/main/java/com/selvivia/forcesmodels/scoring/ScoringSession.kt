package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * Live game state. Score totals are never stored: they are derived on demand by [ScoringEngine]
 * from [events], so removing an event and re-running the engine gives exactly the numbers from
 * before it was added.
 */
@Serializable
data class ScoringSession(
    val id: String,
    /** The resolved ruleset for this game. */
    val configuration: ResolvedScoringConfiguration,
    val players: List<ScoringPlayer>,
    val currentRound: Int = 1,
    val currentTurn: Int? = null,
    /** Active phase id, or null. */
    val currentPhase: String? = null,
    /** Each player's hand (selected/active/completed/discarded sources), keyed by player id. */
    val playerStates: Map<String, PlayerGameState> = emptyMap(),
    val events: List<ScoreEvent> = emptyList(),
    /** Append-only hand-state edits (with the previous state) — the audit + undo log. */
    val handChanges: List<HandStateChange> = emptyList(),
    val status: ScoringSessionStatus = ScoringSessionStatus.SETUP,
    /** Undone actions available to redo, newest last. Cleared by new scoring events and hand edits. */
    val redoStack: List<UndoableAction> = emptyList(),
) {

    /** All scores, derived — the live leaderboard. */
    fun results(): Map<String, ScoreResult> = ScoringEngine.calculateAll(configuration, events, players.map { it.id })

    /** Re-fetch a player's current result after any mutation. */
    fun result(playerId: String): ScoreResult = ScoringEngine.calculate(configuration, events, playerId)

    /** A player's current hand state (empty if untouched). */
    fun playerState(playerId: String): PlayerGameState = playerStates[playerId] ?: PlayerGameState(playerId)

    /** A player's current balance of one tracked [resourceId], defaulting to the resource's starting value. */
    fun resourceBalance(playerId: String, resourceId: String): Int =
        playerState(playerId).resourceBalances[resourceId] ?: configuration.resource(resourceId)?.startingValue ?: 0

    /**
     * Adjust a player's tracked [resourceId] balance by [delta], clamped to the resource's
     * `minimum`/`maximum`. A negative [delta] spends. Not a score. No-op for an undeclared resource
     * or a zero-effect change.
     */
    fun adjustResource(playerId: String, resourceId: String, delta: Int, timestamp: Long): ScoringSession {
        // An undeclared resource leaves the session unchanged: nothing is logged and the redo
        // stack survives.
        val resource = configuration.resource(resourceId) ?: return this
        val current = resourceBalance(playerId, resourceId)
        // A null maximum means no upper bound. coerceIn throws when minimum exceeds maximum. E.g.
        // min 0, max 10, balance 8, delta +5 → 10.
        val updated = (current + delta).coerceIn(resource.minimum, resource.maximum ?: Int.MAX_VALUE)
        // Returning early keeps a change that clamping cancels from being logged and from clearing
        // the redo stack. E.g. maximum 10, balance 10, delta +3 → no change.
        if (updated == current) return this
        val state = playerState(playerId)
        return trackedPlayerStateChange(playerId, timestamp, state.copy(resourceBalances = state.resourceBalances + (resourceId to updated)))
    }

    /** Append an event. Clears redo — a new timeline. */
    fun addEvent(event: ScoreEvent): ScoringSession =
        copy(events = events + event, redoStack = emptyList())

    /**
     * Award points to [playerId] in [categoryId], optionally for a [sourceId] or a condition
     * [conditionId]. The event id is generated from [timestamp], and the event is stamped with the
     * session's current round/turn/phase.
     */
    fun score(
        playerId: String,
        categoryId: String,
        points: Int,
        timestamp: Long,
        sourceId: String? = null,
        conditionId: String? = null,
        description: String? = null,
    ): ScoringSession = addEvent(
        ScoreEvent(
            id = ScoreEventIds.next(timestamp),
            playerId = playerId,
            categoryId = categoryId,
            points = points,
            timestamp = timestamp,
            sourceId = sourceId,
            conditionId = conditionId,
            round = currentRound,
            turn = currentTurn,
            phase = currentPhase,
            description = description,
        ),
    )

    /** Replace the event with the same id (in-place edit). The redo stack is left as is. */
    fun updateEvent(updated: ScoreEvent): ScoringSession =
        copy(events = events.map { if (it.id == updated.id) updated else it })

    /** Remove an event from history. The redo stack is left as is. */
    fun removeEvent(eventId: String): ScoringSession =
        copy(events = events.filterNot { it.id == eventId })

    /**
     * Undo the most-recently-added action (scoring event or hand edit) — optionally only for
     * [playerId]. Pushes it onto the redo stack; totals are re-derived from the remaining events.
     * No-op with nothing left to undo. [redo] restores the action exactly.
     */
    fun undo(playerId: String? = null): ScoringSession {
        // A null playerId considers every player's history.
        val lastEvent = events.lastOrNull { playerId == null || it.playerId == playerId }
        val lastChange = handChanges.lastOrNull { playerId == null || it.playerId == playerId }
        if (lastEvent == null && lastChange == null) return this
        // On equal timestamps the scoring event is treated as newer and undone first; a hand edit
        // is picked only when its timestamp is strictly later. E.g. an event at 100 and an edit at
        // 100 → the event is undone.
        val changeIsNewest = lastChange != null && (lastEvent == null || lastEvent.timestamp < lastChange.timestamp)
        return if (changeIsNewest) {
            // The player's whole state goes back to the snapshot taken before the edit, so
            // resource balances and source and group lists revert together.
            copy(
                playerStates = playerStates + (lastChange!!.playerId to lastChange.previousState),
                handChanges = handChanges - lastChange,
                redoStack = redoStack + UndoableAction.HandChanged(lastChange),
            )
        } else {
            copy(events = events - lastEvent!!, redoStack = redoStack + UndoableAction.Scored(lastEvent))
        }
    }

    /**
     * Re-apply the most-recently-undone action, in LIFO order. No-op with nothing to redo.
     */
    fun redo(): ScoringSession {
        // Redo always takes the newest undone action, whichever player the undo was limited to. A
        // redone event is appended at the end, so after undo(p1) turns [A(p1), B(p2)] into [B],
        // redo gives [B, A].
        val action = redoStack.lastOrNull() ?: return this
        val remaining = redoStack.dropLast(1)
        return when (action) {
            is UndoableAction.Scored -> copy(events = events + action.event, redoStack = remaining)
            is UndoableAction.HandChanged -> copy(
                playerStates = playerStates + (action.change.playerId to action.change.newState),
                handChanges = handChanges + action.change,
                redoStack = remaining,
            )
        }
    }

    /** Move to the next round (also clears the current turn). */
    fun advanceRound(): ScoringSession = copy(currentRound = currentRound + 1, currentTurn = null)

    /** Set (or clear) the current turn within the round. */
    fun setTurn(turn: Int?): ScoringSession = copy(currentTurn = turn)

    /** Set the active phase id, or null. */
    fun setPhase(phase: String?): ScoringSession = copy(currentPhase = phase)

    /**
     * Status changes are not checked against the current status.
     */
    fun start(): ScoringSession = copy(status = ScoringSessionStatus.IN_PROGRESS)
    fun complete(): ScoringSession = copy(status = ScoringSessionStatus.COMPLETED)

    /** Replace one player's hand state (e.g. after editing their selected sources). */
    fun updatePlayerState(state: PlayerGameState): ScoringSession =
        copy(playerStates = playerStates + (state.playerId to state))

    /**
     * Apply a hand edit and record it in the append-only [handChanges] log (with the previous state
     * for undo). Used by every hand edit so the change is auditable and undoable.
     */
    private fun trackedPlayerStateChange(playerId: String, timestamp: Long, newState: PlayerGameState): ScoringSession {
        // previousState is read before playerStates is replaced, which is what lets undo restore
        // it. Hand edits draw ids from the same generator as score events.
        val trackedChange = HandStateChange(
            id = ScoreEventIds.next(timestamp),
            playerId = playerId,
            timestamp = timestamp,
            previousState = playerState(playerId),
            newState = newState,
            round = currentRound,
        )
        // Every hand edit clears the redo stack, even one that leaves the state as it was.
        return copy(
            playerStates = playerStates + (playerId to newState),
            handChanges = handChanges + trackedChange,
            redoStack = emptyList(), // a fresh action starts a new timeline
        )
    }

    /**
     * Select [sourceId] for [playerId]. Adds it to the selected and active source ids (where
     * [availableSources] then offers it) and takes it out of the discarded ones. Ignored when a new
     * source would exceed its category's selection limit.
     */
    fun selectSource(playerId: String, sourceId: String, timestamp: Long): ScoringSession {
        val state = playerState(playerId)
        val source = configuration.source(sourceId)
        // An already active source skips the limit check, so re-selecting it at the limit still
        // goes through. An unknown source id also skips the check and is still added.
        if (sourceId !in state.activeSourceIds && source != null &&
            !canSelectAnotherSource(playerId, source.categoryId)
        ) return this // at this category's selection limit
        // distinct keeps each id once. The change is logged, and redo cleared, even when the state
        // comes out unchanged.
        val selectedState = state.copy(
            selectedSourceIds = (state.selectedSourceIds + sourceId).distinct(),
            activeSourceIds = (state.activeSourceIds + sourceId).distinct(),
            discardedSourceIds = state.discardedSourceIds - sourceId, // re-selecting restores it
        )
        return trackedPlayerStateChange(playerId, timestamp, selectedState)
    }

    /**
     * Complete an active source: move it from [PlayerGameState.activeSourceIds] to
     * [PlayerGameState.completedSourceIds]. Undoable via [handChanges].
     */
    fun completeSource(playerId: String, sourceId: String, timestamp: Long): ScoringSession {
        val state = playerState(playerId)
        return trackedPlayerStateChange(playerId, timestamp, state.copy(
            activeSourceIds = state.activeSourceIds - sourceId,
            completedSourceIds = (state.completedSourceIds + sourceId).distinct(),
        ))
    }

    /**
     * Discard [sourceId] from the hand. Moves it from [PlayerGameState.activeSourceIds] to
     * [PlayerGameState.discardedSourceIds] without completing it. Undoable via [handChanges].
     */
    fun discardSource(playerId: String, sourceId: String, timestamp: Long): ScoringSession {
        val state = playerState(playerId)
        return trackedPlayerStateChange(playerId, timestamp, state.copy(
            activeSourceIds = state.activeSourceIds - sourceId,
            discardedSourceIds = (state.discardedSourceIds + sourceId).distinct(),
        ))
    }

    /**
     * Restore a discarded [sourceId] back to the hand — moves it from
     * [PlayerGameState.discardedSourceIds] back to the selected and active source ids.
     * No-op when it isn't currently discarded. Undoable via [handChanges].
     */
    fun restoreSource(playerId: String, sourceId: String, timestamp: Long): ScoringSession {
        val state = playerState(playerId)
        // This guard keeps a no-op from being logged and from clearing the redo stack.
        if (sourceId !in state.discardedSourceIds) return this
        return trackedPlayerStateChange(playerId, timestamp, state.copy(
            selectedSourceIds = (state.selectedSourceIds + sourceId).distinct(),
            activeSourceIds = (state.activeSourceIds + sourceId).distinct(),
            discardedSourceIds = state.discardedSourceIds - sourceId,
        ))
    }

    /**
     * The player's discarded sources, optionally limited to one [categoryId].
     */
    fun discardedSources(playerId: String, categoryId: String? = null): List<ScoringSource> =
        playerState(playerId).discardedSourceIds
            .mapNotNull { configuration.source(it) }
            .filter { categoryId == null || it.categoryId == categoryId }

    /** The most recent round in which [sourceId] was discarded by [playerId], or null if it isn't discarded. */
    fun discardedRound(playerId: String, sourceId: String): Int? {
        if (sourceId !in playerState(playerId).discardedSourceIds) return null
        // Finds the latest logged change that moved the source into the discarded list. Also gives
        // null when that discard was never logged, e.g. when the state was set through
        // updatePlayerState.
        return handChanges.lastOrNull {
            it.playerId == playerId &&
                sourceId in it.newState.discardedSourceIds &&
                sourceId !in it.previousState.discardedSourceIds
        }?.round
    }

    /**
     * Deselect [sourceId] from the hand without completing it. Removes it from
     * [PlayerGameState.activeSourceIds] and [PlayerGameState.selectedSourceIds]. Undoable via [handChanges].
     */
    fun deselectSource(playerId: String, sourceId: String, timestamp: Long): ScoringSession {
        val state = playerState(playerId)
        // This guard keeps a no-op from being logged and from clearing the redo stack.
        if (sourceId !in state.activeSourceIds) return this // not currently in the hand
        return trackedPlayerStateChange(playerId, timestamp, state.copy(
            selectedSourceIds = state.selectedSourceIds - sourceId,
            activeSourceIds = state.activeSourceIds - sourceId,
        ))
    }

    /**
     * The sources in [categoryId] this player can still select: none when the category's selection
     * limit is reached, otherwise those not already active, completed or discarded.
     */
    fun selectableSources(playerId: String, categoryId: String): List<ScoringSource> {
        if (!canSelectAnotherSource(playerId, categoryId)) return emptyList() // at the selection limit
        val state = playerState(playerId)
        // Completed and discarded sources stay off the list, even though they no longer use up the
        // selection limit.
        val taken = (state.activeSourceIds + state.completedSourceIds + state.discardedSourceIds).toSet()
        return configuration.sourcesIn(categoryId, playerId).filter { it.id !in taken }
    }

    /**
     * Whether [playerId] may select ANOTHER source of [categoryId] — i.e. their active sources in
     * that category are below the category's [ScoringCategory.sourceSelectionLimit]. Always true when
     * the category is unknown, has no limit, or exempts the player's secondary mode.
     */
    fun canSelectAnotherSource(playerId: String, categoryId: String): Boolean {
        val category = configuration.category(categoryId) ?: return true
        val limit = category.sourceSelectionLimit ?: return true
        val mode = configuration.playerSecondaryModes[playerId]
        if (mode != null && mode in category.sourceSelectionLimitExemptModes) return true
        // Only active sources use up the limit, so completing or discarding one frees a slot. With
        // limit 2 and two active sources → false; after completing one → true.
        val active = playerState(playerId).activeSourceIds.count { configuration.source(it)?.categoryId == categoryId }
        return active < limit
    }

    /** The round in which [sourceId] was last achieved by [playerId], if at all. (Its turn is on the matching [ScoreEvent].) */
    fun achievedRound(playerId: String, sourceId: String): Int? =
        events.lastOrNull { it.playerId == playerId && it.sourceId == sourceId }?.round

    /**
     * The completed sources of [playerId] (optionally limited to [categoryId]) whose
     * [achievedRound] is [round].
     */
    fun completedSourcesInRound(playerId: String, round: Int, categoryId: String? = null): List<ScoringSource> =
        playerState(playerId).completedSourceIds
            .mapNotNull { configuration.source(it) }
            .filter { (categoryId == null || it.categoryId == categoryId) && achievedRound(playerId, it.id) == round }

    /**
     * How many sources (optionally of [categoryId]) the player has completed in rounds *before*
     * [round]. Sources with no achieved round count as before any round.
     */
    fun completedSourceCountBefore(playerId: String, round: Int, categoryId: String? = null): Int =
        playerState(playerId).completedSourceIds
            .mapNotNull { configuration.source(it) }
            .count { (categoryId == null || it.categoryId == categoryId) && (achievedRound(playerId, it.id) ?: -1) < round }

    /**
     * The sources offered for [playerId] to pick this turn. A source is offered only when it is
     * always active, in the player's [PlayerGameState.activeSourceIds], or in one of their selected
     * groups. One-time sources this player already completed are excluded; sources gated by a
     * [ScoringSource.requiresSourceId] stay hidden until that prerequisite is completed.
     *
     * Sources in a [ScoringSource.groupId] whose [ScoringSourceGroup.maxCompletionsPerTurn] is already
     * spent *this turn* are excluded. The gate counts by round, turn and group only.
     */
    fun availableSources(playerId: String): List<ScoringSource> {
        val state = playerState(playerId)
        val active = state.activeSourceIds.toSet()
        val groups = state.selectedGroupIds.toSet()
        // One-time sources are gated on this player's own history.
        val completed = ScoringEngine.completedSourceIds(configuration, events, playerId)
        // Groups whose per-turn completion allowance is spent this turn → drop every source they
        // govern. Counted from this player's effective events in the current round and turn.
        val spentGroups = configuration.groups.filter { group ->
            val cap = group.maxCompletionsPerTurn ?: return@filter false
            // Only this player's effective events in the current round and turn count. A null
            // currentTurn matches only events recorded with a null turn. With a cap of 2 and two
            // such events for the group, all its sources are dropped until the turn changes.
            ScoringEngine.effectiveEvents(configuration, events, playerId).count { e ->
                e.round == currentRound && e.turn == currentTurn &&
                    e.sourceId?.let { configuration.source(it)?.groupId } == group.id
            } >= cap
        }.map { it.id }.toSet()
        return configuration.sourcesFor(playerId)
            .filter { s ->
                // Lifecycle gate: always-active sources, sources the player has active, or sources
                // of a selected group.
                s.lifecycle == SourceLifecycle.ALWAYS_ACTIVE ||
                    s.id in active || s.groupId in groups
            }
            .filter { it.repeatable || it.id !in completed } // one-time done-once; repeatable always offered
            .filter { s -> s.requiresSourceId == null || s.requiresSourceId in completed } // prerequisite gate
            .filter { s -> s.groupId !in spentGroups } // per-turn group cap reached → not offered this turn
    }

    /**
     * The selectable groups in [categoryId] for [playerId]: none when [canSelectAnotherGroup] is
     * false, otherwise the groups not already in [PlayerGameState.selectedGroupIds].
     */
    fun selectableGroups(playerId: String, categoryId: String): List<ScoringSourceGroup> {
        if (!canSelectAnotherGroup(playerId, categoryId)) return emptyList()
        val taken = playerState(playerId).selectedGroupIds.toSet()
        return configuration.groupsIn(categoryId).filter { it.id !in taken }
    }

    /**
     * True once [playerId] has reached [categoryId]'s [ScoringCategory.maximumScore] (if any), or
     * reached the maximum of a round-scope cap covering [categoryId] in the current round.
     */
    fun categoryCapped(playerId: String, categoryId: String): Boolean {
        val category = configuration.category(categoryId) ?: return false
        // A player with no entry for this category counts as 0.
        val counted = result(playerId).categories.firstOrNull { it.categoryId == categoryId }?.counted ?: 0
        if (category.maximumScore?.let { counted >= it } == true) return true

        val roundCaps = configuration.caps.filter { it.scope == CapScope.ROUND && categoryId in it.categoryIds }
        if (roundCaps.isEmpty()) return false
        // The categories of all matching round caps are gathered so this round's events are
        // filtered once. Each cap then sums only its own categories. E.g. a cap of 10 over A and
        // B, with 6 points in A and 4 in B this round, caps A even when A is under its own
        // maximumScore.
        val capCategories = roundCaps.flatMap { it.categoryIds }
        val effectiveThisRound = ScoringEngine.effectiveEvents(configuration, events, playerId)
            .filter { it.round == currentRound && it.categoryId in capCategories }
        return roundCaps.any { cap ->
            effectiveThisRound.filter { it.categoryId in cap.categoryIds }.sumOf { it.points } >= cap.maximum
        }
    }

    /**
     * Whether [playerId] may pick ANOTHER group in [categoryId] — i.e. they haven't already chosen its
     * [ScoringCategory.groupSelectionLimit]. Always true when the category is unknown or has no limit.
     */
    fun canSelectAnotherGroup(playerId: String, categoryId: String): Boolean {
        // Selected ids whose group is unknown don't count toward any category's limit.
        val limit = configuration.category(categoryId)?.groupSelectionLimit ?: return true
        val takenInCategory = playerState(playerId).selectedGroupIds.count { id ->
            configuration.group(id)?.categoryId == categoryId
        }
        return takenInCategory < limit
    }

    /**
     * Toggle ON a group for [playerId]. Respects the category's [ScoringCategory.groupSelectionLimit]:
     * at the limit, or for an unknown or already selected group, the call is IGNORED (returns this
     * session unchanged). Undoable via [handChanges]. Toggle back off with [discardGroup].
     */
    fun selectGroup(playerId: String, groupId: String, timestamp: Long): ScoringSession {
        val group = configuration.group(groupId) ?: return this
        // The limit is checked before the already-selected test. Either way the session comes back
        // unchanged and nothing is logged.
        if (!canSelectAnotherGroup(playerId, group.categoryId)) return this // at the limit → no-op
        val state = playerState(playerId)
        if (groupId in state.selectedGroupIds) return this
        return trackedPlayerStateChange(playerId, timestamp, state.copy(selectedGroupIds = state.selectedGroupIds + groupId))
    }

    /**
     * Toggle a group OFF for [playerId]. Only the selected group ids change; events are untouched.
     * Undoable via [handChanges].
     */
    fun discardGroup(playerId: String, groupId: String, timestamp: Long): ScoringSession {
        // There is no guard here, so a change is logged even when the group isn't selected.
        val state = playerState(playerId)
        return trackedPlayerStateChange(playerId, timestamp, state.copy(selectedGroupIds = state.selectedGroupIds - groupId))
    }

    companion object {
        /**
         * This leaves the status at SETUP, with round 1 and no events. The instance start() is
         * what moves a session to IN_PROGRESS.
         */
        fun start(id: String, configuration: ResolvedScoringConfiguration, players: List<ScoringPlayer>): ScoringSession =
            ScoringSession(id, configuration, players)
    }
}
