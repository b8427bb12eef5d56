/*
 * Turns either of two battlepack formats into one scoring ruleset. Each public toRuleset overload
 * normalises its input into private Tactic, Battleplan and Card values, replacing blank ids with
 * names or fallbacks, and then passes them to build. card sorts a card's tactics and turns them
 * into chained scoring sources. build works out the tactic total and a per-turn cap from the card
 * limit, then assembles a single version with a battleplan category, a battle-tactics category,
 * one group per card and one mission per battleplan.
 */
package com.selvivia.forcesmodels.scoring.data

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.missions.AoSBattlePackData
import com.selvivia.forcesmodels.missions.GameDatacardsAoSBattlepackFile
import com.selvivia.forcesmodels.scoring.CapScope
import com.selvivia.forcesmodels.scoring.CommandPointsCatalog
import com.selvivia.forcesmodels.scoring.GameStructure
import com.selvivia.forcesmodels.scoring.MissionScoringConfiguration
import com.selvivia.forcesmodels.scoring.RulesetVersion
import com.selvivia.forcesmodels.scoring.ScoreCap
import com.selvivia.forcesmodels.scoring.ScoreInputStyle
import com.selvivia.forcesmodels.scoring.ScoringCategory
import com.selvivia.forcesmodels.scoring.ScoringRuleset
import com.selvivia.forcesmodels.scoring.ScoringSource
import com.selvivia.forcesmodels.scoring.ScoringSourceGroup
import com.selvivia.forcesmodels.scoring.ScoringTerminology
import com.selvivia.forcesmodels.scoring.SourceLifecycle
import java.util.Locale

@StabilityInferred(parameters = 1)
object AoS4eScoringMapper {
    /**
     * Used as the category id of both the categories and the sources built here, which is what
     * links each source to its category.
     */
    const val BATTLEPLAN = "battleplan"
    const val BATTLE_TACTICS = "battle-tactics"
    /**
     * Round count of the game structure; a battleplan's own round count is stored only when it
     * differs from this.
     */
    const val DEFAULT_ROUNDS = 5

    /**
     * The default id is "aos4e." plus the pack id, or "aos4e.battlepack" when the id is blank, and
     * a blank pack id also makes the version id fall back to the ruleset id. A blank tactic id
     * becomes the card id, a colon and the tactic name, and blank battleplan scoring or subtitle
     * texts become null.
     */
    fun toRuleset(
        pack: GameDatacardsAoSBattlepackFile,
        rulesetId: String = "aos4e.${pack.id.ifBlank { "battlepack" }}"
    ): ScoringRuleset = build(
        rulesetId,
        pack.id.ifBlank { rulesetId },
        pack.name,
        pack.battleTacticsCardLimit,
        pack.battleTacticCards.map { card(it.id.ifBlank { it.name }, it.name, it.tactics.map { t -> Tactic(t.id.ifBlank { "${it.id}:${t.name}" }, t.name, t.tacticType, t.victoryPoints, t.rulesText) }) },
        pack.battleplans.map { Battleplan(it.id.ifBlank { it.name }, it.name, it.scoring.ifBlank { null }, it.subtitle.ifBlank { null }, null) }
    )

    /**
     * Tactics are grouped into cards by cardId, or by cardNumber as text when cardId is null, and
     * each card takes its name from its first tactic. A battleplan's scoring text uses
     * victoryConditions, or else a non-blank description.
     */
    fun toRuleset(
        pack: AoSBattlePackData,
        rulesetId: String = "aos4e.${pack.id.ifBlank { "battlepack" }}"
    ): ScoringRuleset = build(
        rulesetId,
        pack.id.ifBlank { rulesetId },
        pack.name,
        pack.battleTacticsCardLimit,
        pack.battleTactics.groupBy { it.cardId ?: it.cardNumber.toString() }.map { (id, tactics) ->
            card(id, tactics.firstOrNull()?.cardName ?: "Card $id", tactics.map { Tactic(it.id, it.name, it.category, it.victoryPoints, it.description) })
        },
        pack.battleplans.map { Battleplan(it.id.ifBlank { it.name }, it.name, it.victoryConditions ?: it.description.takeIf { d -> d.isNotBlank() }, it.description.takeIf { it.isNotBlank() }, it.rounds) }
    )

    private class Tactic(val id: String, val name: String, val type: String, val points: Int, val rulesText: String?)
    private class Battleplan(val id: String, val name: String, val scoring: String?, val subtitle: String?, val rounds: Int?)
    private class Card(val id: String, val name: String, val tactics: List<ScoringSource>)
    /**
     * Display order of tactic types inside a card, matched case-insensitively in card.
     */
    private val TACTIC_ORDER = listOf("affray", "strike", "domination")

    private fun card(id: String, name: String, tactics: List<Tactic>): Card {
        // Tactics of an unknown type sort after the listed types
        val ordered = tactics.sortedBy { tactic ->
            TACTIC_ORDER.indexOfFirst { it.equals(tactic.type, ignoreCase = true) }.let { if (it >= 0) it else TACTIC_ORDER.size }
        }
        return Card("card:$id", name, ordered.mapIndexed { index, tactic ->
            val previous = ordered.getOrNull(index - 1)?.let { "tactic:${it.id}" }
            ScoringSource(
                "tactic:${tactic.id}",
                BATTLE_TACTICS,
                tactic.name,
                tactic.points,
                false,
                SourceLifecycle.SELECTED_DURING_GAME,
                tactic.points,
                groupId = "card:$id",
                requiresSourceId = previous,
                description = listOfNotNull(
                    tactic.type.replaceFirstChar { it.uppercase(Locale.ROOT) },
                    tactic.rulesText?.takeIf { it.isNotBlank() }
                ).joinToString(" \u00b7 ")
            )
        })
    }

    private fun build(rulesetId: String, versionId: String, name: String, cardLimit: Int?, cards: List<Card>, battleplans: List<Battleplan>): ScoringRuleset {
        val tactics = cards.flatMap(Card::tactics)
        // Ranks cards by their summed tactic points: with a card limit of 2 and totals 10, 6 and
        // 4, the category maximum is 16. No limit, or a sum of zero, leaves it null.
        val cardTotals = cards.map { card -> card.tactics.sumOf { it.fixedPoints ?: 0 } }.sortedDescending()
        val total = cardLimit?.let { limit -> cardTotals.take(limit).sum().takeIf { it > 0 } }
        // The per-turn cap sums the best single tactic of the top cards, so best values 5, 4 and 3
        // with a limit of 2 give a cap of 9. When this is null, no ScoreCap is added.
        val bestCards = cards.map { card -> card.tactics.maxOfOrNull { it.fixedPoints ?: 0 } ?: 0 }.sortedDescending()
        val perTurn = cardLimit?.let { limit -> bestCards.take(limit).sum().takeIf { it > 0 } }
        // Fixed structure of DEFAULT_ROUNDS rounds and six named phases from Hero to End.
        val structure = GameStructure(DEFAULT_ROUNDS, 2, listOf("Hero", "Movement", "Shooting", "Charge", "Combat", "End"))
        // Each battleplan becomes a mission holding one battleplan source. Its rounds are kept
        // only when they differ from DEFAULT_ROUNDS, so 5 becomes null while 4 stays 4.
        val version = RulesetVersion(versionId, rulesetId, "1", structure = structure, categories = listOf(
            ScoringCategory(BATTLEPLAN, "Battleplan", "Plan", displayOrder = 0, inputStyle = ScoreInputStyle.INCREMENT, incrementSteps = listOf(1, 2, 5)),
            ScoringCategory(BATTLE_TACTICS, "Battle Tactics", "Tactics", total, 1, ScoreInputStyle.CARD_SELECTION, groupSelectionLimit = cardLimit, groupNoun = "card")
        ), groups = cards.map { ScoringSourceGroup(it.id, BATTLE_TACTICS, it.name, 1) }, caps = listOfNotNull(perTurn?.let { ScoreCap("tactics-per-turn", listOf(BATTLE_TACTICS), CapScope.TURN, it, "Battle Tactics per turn") }), sources = tactics, terminology = ScoringTerminology("Battlepack", "Battleplan", GameSystem.warhammerAgeOfSigmar4thEdition.roundLabel(), "Turn", "VP"), resources = CommandPointsCatalog.resourcesFor("warhammerAgeOfSigmar4thEdition"), missions = battleplans.map { plan ->
            MissionScoringConfiguration(
                plan.id,
                plan.name,
                listOf(ScoringSource("battleplan:${plan.id}", BATTLEPLAN, plan.name, description = plan.scoring)),
                numberOfRounds = plan.rounds?.takeIf { it != DEFAULT_ROUNDS },
                description = plan.subtitle
            )
        })
        // A blank pack name becomes "Battlepack", and the ruleset holds only this one version.
        return ScoringRuleset(rulesetId, "warhammerAgeOfSigmar4thEdition", name.ifBlank { "Battlepack" }, listOf(version))
    }
}
