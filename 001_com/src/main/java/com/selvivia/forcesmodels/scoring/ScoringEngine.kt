/*
 * Scores each player's events against a resolved scoring configuration and reports the final score
 * with breakdowns, applied caps and warnings. calculateAll runs calculate once per player.
 * calculate first filters events by source prerequisites and per-turn group limits. It then works
 * through each category and source: it applies condition occurrence limits, mutually exclusive
 * tiers, per-round condition point caps and shared source maximums, and writes what remains into a
 * Ledger keyed by category, round and turn. Caps then trim that ledger in a fixed order: turn
 * caps, round caps, category maximums, game-scope caps and finally the game maximum. One warnings
 * list is passed through the helpers and collects every event they ignore.
 */
package com.selvivia.forcesmodels.scoring

import kotlin.math.min

object ScoringEngine {
    /**
     * The player list joins the given ids and the ids seen in events, with duplicates removed and
     * first-seen order kept. A listed player with no events still gets a result, with every total
     * at zero.
     */
    fun calculateAll(
        configuration: ResolvedScoringConfiguration,
        events: List<ScoreEvent>,
        playerIds: List<String> = emptyList()
    ): Map<String, ScoreResult> =
        (playerIds + events.map(ScoreEvent::playerId))
            .distinct()
            .associateWith { calculate(configuration, events, it) }

    fun calculate(
        configuration: ResolvedScoringConfiguration,
        events: List<ScoreEvent>,
        playerId: String
    ): ScoreResult {
        val warnings = mutableListOf<String>()
        val categories = configuration.orderedCategories
        val categoryIds = categories.map(ScoringCategory::id).toSet()
        val ownEvents = events.filter { it.playerId == playerId }
        // Availability rules run before the category check, so an event whose category is unknown
        // can still mark its known source completed and use up a group slot.
        val gated = applyAvailabilityRules(configuration, ownEvents, warnings)
        val valid = gated.filter { event ->
            when {
                event.categoryId !in categoryIds -> {
                    warnings += "Event ${event.id} references unknown category '${event.categoryId}' and was ignored"
                    false
                }

                // The event is kept with no source. Later, configuration.source yields null for
                // this group, so no source maximum or condition rule applies, and the breakdown
                // uses the raw id as its name.
                event.sourceId != null && configuration.source(event.sourceId) == null -> {
                    warnings += "Event ${event.id} references unknown source '${event.sourceId}'; counted against its category"
                    true
                }

                // A source declared for another category is still counted under the event's own
                // category. Its maximum is still shared through sourceCounted.
                event.sourceId != null -> {
                    val source = configuration.source(event.sourceId)
                    if (source?.categoryId != event.categoryId) {
                        warnings += "Event ${event.id} cites source '${event.sourceId}' from another category; counted against '${event.categoryId}'"
                    }
                    true
                }

                else -> true
            }
        }
        // The raw sum of events that passed the availability and category checks. It is taken
        // before condition limits and caps, so earnedScore can exceed finalScore.
        val earnedTotal = valid.sumOf(ScoreEvent::points)
        val ledger = Ledger()
        val sourceBreakdowns = mutableMapOf<String, MutableList<SourceBreakdown>>()
        val sourceCounted = mutableMapOf<String, Int>()
        // Categories are walked in orderedCategories order, and that order matters: earlier
        // categories get first claim on a shared source maximum through sourceCounted.
        categories.forEach { category ->
            valid.filter { it.categoryId == category.id }
                .groupBy(ScoreEvent::sourceId)
                .forEach { (sourceId, sourceEvents) ->
                    val source = sourceId?.let(configuration::source)
                    // Occurrence limits run first, and the exclusive-tier choice is made only
                    // among the events that survive them.
                    val kept = applyMutuallyExclusiveGroups(
                        source,
                        applyConditionLimits(source, sourceEvents, warnings),
                        warnings
                    )
                    // Points after occurrence and tier filtering but before the per-round
                    // condition caps and the source maximum; reported as the source's earned
                    // value.
                    val earned = kept.sumOf(ScoreEvent::points)
                    // Per-condition per-round point caps are applied to each kept event's
                    // contribution before the source maximum.
                    val contributions = kept.map(ScoreEvent::points).toMutableList()
                    source?.conditions.orEmpty().forEach { condition ->
                        condition.maximumPointsPerRound?.let {
                            clampConditionPointsPerRound(kept, contributions, condition.id, it)
                        }
                    }
                    val afterConditionCaps = contributions.sum()
                    // A source's maximum is shared by every category that cites it, so each
                    // category only counts what earlier categories left. Trim from the latest
                    // events first, then record each remaining contribution in the ledger.
                    val counted = source?.maximumScore?.let {
                        // Example: a source maximum of 10 that an earlier category already used
                        // for 7 leaves 3. With 6 points after condition caps, this category counts
                        // min(6, 3) = 3. The coerceAtLeast keeps the remaining room from going
                        // negative.
                        min(afterConditionCaps, (it - (sourceCounted[source.id] ?: 0)).coerceAtLeast(0))
                    } ?: afterConditionCaps
                    source?.let { sourceCounted[it.id] = (sourceCounted[it.id] ?: 0) + counted }
                    // Trimming walks from the end of the kept list, which is input order rather
                    // than round order. Example: contributions [4, 5] with an excess of 3 become
                    // [4, 2].
                    var excess = afterConditionCaps - counted
                    for (index in contributions.indices.reversed()) {
                        if (excess <= 0) break
                        if (contributions[index] > 0) {
                            val take = min(contributions[index], excess)
                            contributions[index] -= take
                            excess -= take
                        }
                    }
                    // Contributions from the same category, round and turn add into one ledger
                    // bucket. A zero contribution still creates its bucket.
                    kept.forEachIndexed { index, event ->
                        ledger.add(category.id, event.round, event.turn, contributions[index])
                    }
                    // Only events that carry a sourceId get a source breakdown. Sourceless points
                    // show up only in the category totals.
                    if (source != null) {
                        sourceBreakdowns.getOrPut(category.id) { mutableListOf() }.add(
                            SourceBreakdown(source.id, source.name, earned, counted, source.maximumScore, kept.size)
                        )
                    } else if (sourceId != null) {
                        sourceBreakdowns.getOrPut(category.id) { mutableListOf() }.add(
                            SourceBreakdown(sourceId, sourceId, earned, counted, null, kept.size)
                        )
                    }
                }
        }

        // Turn caps run first and combine every capped category within one round and turn. Buckets
        // that lack a round or a turn are never turn-capped. distinctBy stops a turn from being
        // trimmed once per category.
        val applied = mutableListOf<AppliedCap>()
        configuration.caps.filter { it.scope == CapScope.TURN }.forEach { cap ->
            ledger.buckets(cap.categoryIds)
                .filter { it.round != null && it.turn != null }
                .distinctBy { it.round to it.turn }
                .forEach { bucket ->
                    trim(ledger, cap, categories) { it.round == bucket.round && it.turn == bucket.turn }
                        ?.copy(round = bucket.round, turn = bucket.turn)
                        ?.let(applied::add)
                }
        }
        // Round caps sum all turns of a round after the turn caps have trimmed them. Buckets with
        // a null round are skipped.
        configuration.caps.filter { it.scope == CapScope.ROUND }.forEach { cap ->
            ledger.buckets(cap.categoryIds).mapNotNull(Ledger.Key::round).distinct().forEach { round ->
                trim(ledger, cap, categories) { it.round == round }
                    ?.copy(round = round, turn = null)
                    ?.let(applied::add)
            }
        }
        // Each category maximum is applied as a game-scope cap covering only that category, after
        // the turn and round trimming.
        categories.forEach { category ->
            category.maximumScore?.let { maximum ->
                trim(
                    ledger,
                    ScoreCap("category:${category.id}", listOf(category.id), CapScope.GAME, maximum, category.name),
                    categories
                ) { true }?.let(applied::add)
            }
        }
        configuration.caps.filter { it.scope == CapScope.GAME }.forEach { cap ->
            trim(ledger, cap, categories) { true }?.let(applied::add)
        }
        val countedBeforeGameCap = ledger.total()
        // Trimming happens only when the total is over the maximum, and the ledger then matches
        // min(total, maximum).
        val finalScore = configuration.gameMaximum?.let { maximum ->
            if (countedBeforeGameCap > maximum) {
                trim(ledger, ScoreCap("game", categories.map(ScoringCategory::id), CapScope.GAME, maximum, "Game maximum"), categories) { true }
                    ?.let(applied::add)
            }
            min(countedBeforeGameCap, maximum)
        } ?: countedBeforeGameCap

        // points is the raw sum of valid events for the category, while the counted value reads
        // the ledger after all trims.
        val categoryBreakdowns = categories.map { category ->
            val points = valid.filter { it.categoryId == category.id }.sumOf(ScoreEvent::points)
            CategoryBreakdown(
                category.id,
                category.name,
                points,
                ledger.total(listOf(category.id)),
                category.maximumScore,
                sourceBreakdowns[category.id].orEmpty()
            )
        }
        // Rounds are listed in ascending order with null last. byCategory leaves out categories
        // that end up with zero in that round.
        val rounds = valid.map(ScoreEvent::round).distinct().sortedWith(nullsLast()).map { round ->
            val points = valid.filter { it.round == round }.sumOf(ScoreEvent::points)
            val total = ledger.total(categories.map(ScoringCategory::id)) { it.round == round }
            val byCategory = categories.associate { it.id to ledger.total(listOf(it.id)) { key -> key.round == round } }
            RoundBreakdown(round, points, total, byCategory.filterValues { it != 0 })
        }
        // maximumScore is the game maximum when one is set. Otherwise it is the sum of category
        // maximums, but only when every category has one; if not, it is null. countedScore is
        // always finalScore.
        return ScoreResult(
            playerId = playerId,
            finalScore = finalScore,
            maximumScore = configuration.gameMaximum ?: categories.mapNotNull(ScoringCategory::maximumScore).takeIf { it.size == categories.size }?.sum(),
            earnedScore = earnedTotal,
            countedScore = finalScore,
            categories = categoryBreakdowns,
            rounds = rounds,
            appliedCaps = applied,
            warnings = warnings
        )
    }

    /**
     * Applies only the availability rules and throws their warnings away. Category,
     * source-category and condition checks are not run here.
     */
    fun effectiveEvents(configuration: ResolvedScoringConfiguration, events: List<ScoreEvent>, playerId: String) =
        applyAvailabilityRules(configuration, events.filter { it.playerId == playerId }, mutableListOf())

    /**
     * Includes ids of unknown sources, because availability rules let those events through.
     */
    fun completedSourceIds(configuration: ResolvedScoringConfiguration, events: List<ScoreEvent>, playerId: String) =
        effectiveEvents(configuration, events, playerId).mapNotNull(ScoreEvent::sourceId).toSet()

    private fun applyAvailabilityRules(
        configuration: ResolvedScoringConfiguration,
        events: List<ScoreEvent>,
        warnings: MutableList<String>
    ): List<ScoreEvent> {
        // Shortcut: with no prerequisites and no groups anywhere, nothing can be filtered out.
        if (configuration.sources.none { it.requiresSourceId != null || it.groupId != null }) return events
        // A prerequisite counts only if an earlier event in list order completed it; rounds play
        // no part here.
        val completed = linkedSetOf<String>()
        // Null round and null turn values are part of the key, so those events share one slot
        // count among themselves.
        val perGroupTurn = mutableMapOf<Triple<String, Int?, Int?>, Int>()
        return events.filter { event ->
            val source = event.sourceId?.let(configuration::source) ?: return@filter true
            val prerequisite = source.requiresSourceId
            if (prerequisite != null && prerequisite !in completed) {
                warnings += "Event ${event.id}: '${source.name}' cannot be completed before '${configuration.source(prerequisite)?.name ?: prerequisite}'; ignored"
                return@filter false
            }
            // A group id the configuration doesn't resolve, or a group with no per-turn limit,
            // imposes nothing.
            val group = source.groupId?.let(configuration::group)
            val groupLimit = group?.maxCompletionsPerTurn
            if (group != null && groupLimit != null) {
                val key = Triple(group.id, event.round, event.turn)
                val used = perGroupTurn[key] ?: 0
                if (used >= groupLimit) {
                    warnings += "Event ${event.id}: '${group.name}' already paid out $groupLimit time(s) this turn; ignored"
                    return@filter false
                }
                perGroupTurn[key] = used + 1
            }
            // Only events that pass mark their source completed, so a rejected event can't unlock
            // a later prerequisite.
            completed += source.id
            true
        }
    }

    private fun applyConditionLimits(
        source: ScoringSource?,
        events: List<ScoreEvent>,
        warnings: MutableList<String>
    ): List<ScoreEvent> {
        // Without a source or conditions there are no limits to check.
        if (source == null || source.conditions.isEmpty()) return events
        val seen = mutableMapOf<String, Int>()
        val seenPerRound = mutableMapOf<Pair<String, Int?>, Int>()
        // Events with no conditionId or an unknown one pass and are not counted. Limits apply in
        // list order and rejected events don't add to the counts. Example: with a per-round
        // maximum of 1, the second event for the same condition in round 2 is dropped.
        return events.filter { event ->
            val conditionId = event.conditionId ?: return@filter true
            val condition = source.conditions.firstOrNull { it.id == conditionId } ?: return@filter true
            val total = seen[condition.id] ?: 0
            val inRound = seenPerRound[condition.id to event.round] ?: 0
            val overTotal = condition.maximumOccurrences?.let { total >= it } ?: false
            val overRound = condition.maximumOccurrencesPerRound?.let { inRound >= it } ?: false
            if (overTotal || overRound) {
                warnings += "Event ${event.id}: '${condition.description}' already scored its maximum times; ignored"
                false
            } else {
                seen[condition.id] = total + 1
                seenPerRound[condition.id to event.round] = inRound + 1
                true
            }
        }
    }

    private fun applyMutuallyExclusiveGroups(
        source: ScoringSource?,
        events: List<ScoreEvent>,
        warnings: MutableList<String>
    ): List<ScoreEvent> {
        if (source == null || source.conditions.none { it.mutuallyExclusiveGroup != null }) return events
        // For each group and round, the winner is the condition with the highest configured
        // points, not the highest event points. maxBy keeps the first in event order on a tie.
        val winners = events
            .mapNotNull { event ->
                val condition = source.conditionOf(event) ?: return@mapNotNull null
                val groupId = condition.mutuallyExclusiveGroup ?: return@mapNotNull null
                (groupId to event.round) to condition
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, conditions) -> conditions.maxBy(ScoringCondition::points).id }
        return events.filter { event ->
            val condition = source.conditionOf(event) ?: return@filter true
            val groupId = condition.mutuallyExclusiveGroup ?: return@filter true
            val winner = winners[groupId to event.round]
            // Every event of the winning condition is kept, including repeats.
            if (winner != null && winner != condition.id) {
                warnings += "Event ${event.id}: '${condition.description}' is a lower scoring tier superseded this round; ignored"
                false
            } else {
                true
            }
        }
    }

    private fun ScoringSource.conditionOf(event: ScoreEvent) =
        event.conditionId?.let { id -> conditions.firstOrNull { it.id == id } }

    // Trims a condition's contributions in each round down to the cap,
    // taking from the latest events first.
    private fun clampConditionPointsPerRound(
        events: List<ScoreEvent>,
        contributions: MutableList<Int>,
        conditionId: String,
        cap: Int
    ) {
        // Indices are into events and contributions together, so both lists must stay aligned.
        // Example: a cap of 5 with contributions [3, 4] in one round gives an excess of 2, leaving
        // [3, 2].
        events.indices
            .filter { events[it].conditionId == conditionId }
            .groupBy { events[it].round }
            .values
            .forEach { indices ->
                var excess = indices.sumOf { contributions[it] } - cap
                if (excess <= 0) return@forEach
                for (index in indices.sortedDescending()) {
                    if (excess <= 0) break
                    if (contributions[index] > 0) {
                        val trim = min(contributions[index], excess)
                        contributions[index] -= trim
                        excess -= trim
                    }
                }
            }
    }

    /**
     * Returns null when the selected buckets are within the cap. Otherwise it removes the excess
     * from categories in descending displayOrder and, inside each category, from the latest round
     * and turn first. Example: a cap of 10 over A round 1 = 6 and A round 2 = 7 takes 3 from round
     * 2. The result reports counted as the cap maximum.
     */
    private fun trim(
        ledger: Ledger,
        cap: ScoreCap,
        categories: List<ScoringCategory>,
        within: (Ledger.Key) -> Boolean
    ): AppliedCap? {
        val earned = ledger.total(cap.categoryIds, within)
        if (earned <= cap.maximum) return null
        var excess = earned - cap.maximum
        categories
            .filter { it.id in cap.categoryIds }
            .sortedByDescending(ScoringCategory::displayOrder)
            .forEach { category ->
                if (excess <= 0) return@forEach
                val buckets = ledger.buckets(listOf(category.id)).filter(within)
                // Null round or turn sorts as -1, so those buckets are trimmed last.
                buckets.sortedWith(compareByDescending<Ledger.Key> { it.round ?: -1 }.thenByDescending { it.turn ?: -1 })
                    .forEach { key ->
                        if (excess <= 0) return@forEach
                        val available = ledger.get(key)
                        if (available > 0) {
                            val removed = min(available, excess)
                            ledger.add(key, -removed)
                            excess -= removed
                        }
                    }
            }
        return AppliedCap(
            capId = cap.id,
            label = cap.label ?: cap.categoryIds.joinToString(" + "),
            scope = cap.scope,
            categoryIds = cap.categoryIds,
            maximum = cap.maximum,
            earned = earned,
            counted = cap.maximum
        )
    }

    /**
     * Insertion-ordered map of points per category, round and turn. Trims write negative deltas,
     * and buckets returns every key whatever its value.
     */
    private class Ledger {
        data class Key(val categoryId: String, val round: Int?, val turn: Int?)
        private val points = linkedMapOf<Key, Int>()
        fun get(key: Key) = points[key] ?: 0
        fun add(categoryId: String, round: Int?, turn: Int?, delta: Int) =
            add(Key(categoryId, round, turn), delta)
        fun add(key: Key, delta: Int) { points[key] = get(key) + delta }
        fun buckets(categoryIds: List<String>) = points.keys.filter { it.categoryId in categoryIds }
        /**
         * A null categoryIds means every category.
         */
        fun total(categoryIds: List<String>? = null, within: (Key) -> Boolean = { true }) =
            points.filter { (key, _) ->
                (categoryIds == null || key.categoryId in categoryIds) && within(key)
            }.values.sum()
    }
}
