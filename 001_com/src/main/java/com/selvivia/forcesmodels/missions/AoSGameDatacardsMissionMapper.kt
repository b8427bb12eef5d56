/*
 * Converts parsed battlepack DTOs into AoS mission models. toAoSBattlePackData drives the
 * conversion and hands each battleplan, twist ability and battle tactic to an overloaded private
 * toModel. Battleplan table numbers are read from the subtitle, and ability timing falls back to a
 * spaced-out phase name. Deployments and grand strategies are always left empty. The object holds
 * no mutable state, so its calls need no particular order.
 */
package com.selvivia.forcesmodels.missions

/**
 * Maps the DTOs of the GameDatacards AoS battlepack files into the data
 * models that the UI and persistence layer expect.
 */
object AoSGameDatacardsMissionMapper {

    /** Pick which index entry to load: the last one in the list. */
    fun pickCurrent(index: GameDatacardsAoSBattlepackIndexFile): GameDatacardsAoSBattlepackIndexEntry? =
        index.battlepacks.lastOrNull()

    /**
     * Tactics are flattened across all cards, and each is tagged with its card's 1-based position,
     * so tactics on the second card get cardNumber 2.
     */
    fun toAoSBattlePackData(dto: GameDatacardsAoSBattlepackFile): AoSBattlePackData {
        return AoSBattlePackData(
            id = dto.id,
            name = dto.name,
            battleTacticsCardLimit = dto.battleTacticsCardLimit,
            battleplans = dto.battleplans.map { toModel(it) },
            battleTactics = dto.battleTacticCards.flatMapIndexed { cardIdx, card ->
                card.tactics.map { tac -> toModel(tac, cardIdx + 1, card) }
            },
            deployments = emptyList(),
            grandStrategies = emptyList()
        )
    }

    /**
     * The pattern captures only one digit, so "Table 12" yields 1.
     */
    private val tableRegex = Regex("Table (\\d)")

    private fun toModel(plan: GameDatacardsAoSBattleplan): AoSBattleplanData {
        // A subtitle with no match defaults to table 1: "Table 2" gives 2, and "Open" gives 1.
        val battleTable = tableRegex
            .find(plan.subtitle)
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()
            ?: 1
        return AoSBattleplanData(
            id = plan.id,
            name = plan.name,
            table = battleTable,
            description = "",
            victoryConditions = plan.scoring.takeIf { it.isNotBlank() },
            abilities = plan.twist?.abilities?.map { toModel(it) } ?: emptyList()
        )
    }

    private fun toModel(ability: GameDatacardsAoSAbility): AoSBattleplanAbilityData {
        return AoSBattleplanAbilityData(
            id = ability.id,
            name = ability.name,
            timing = ability.phaseDetails?.takeIf { it.isNotBlank() } ?: humanizePhase(ability.phase),
            effect = ability.effect,
            usedBy = ability.usedBy
        )
    }

    private fun toModel(
        tactic: GameDatacardsAoSTactic,
        cardNumber: Int,
        card: GameDatacardsAoSBattleTacticCard
    ): AoSBattleTacticData {
        // Blank card ids and names become null, and a tacticType of "primary" shows as "Primary".
        return AoSBattleTacticData(
            id = tactic.id,
            name = tactic.name,
            category = tactic.tacticType.replaceFirstChar { it.uppercase() },
            cardNumber = cardNumber,
            cardId = card.id.takeIf { it.isNotBlank() },
            cardName = card.name.takeIf { it.isNotBlank() },
            description = tactic.rulesText,
            victoryPoints = tactic.victoryPoints
        )
    }

    /** "beginningOfTurn" -> "Beginning Of Turn" for display when no
     *  explicit `phaseDetails` string is provided. */
    private fun humanizePhase(phase: String): String {
        if (phase.isBlank()) return ""
        // A space is inserted only at a lowercase-to-uppercase boundary, so "endOfTAC" becomes
        // "end Of TAC".
        val spaced = phase.replace(Regex("([a-z])([A-Z])"), "$1 $2")
        return spaced.replaceFirstChar { it.uppercase() }
    }
}
