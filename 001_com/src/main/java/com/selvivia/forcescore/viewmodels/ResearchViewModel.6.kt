package com.selvivia.forcescore.viewmodels

import com.selvivia.forcesmodels.missions.AoSBattleTacticData
import com.selvivia.forcesmodels.missions.AoSBattleplanData
import com.selvivia.forcesmodels.missions.DeploymentMapAssets
import com.selvivia.forcesmodels.missions.DeploymentMapData
import com.selvivia.forcesmodels.missions.PrimaryMissionData
import com.selvivia.forcesmodels.missions.W40k11ePrimaryMission
import com.selvivia.forcesmodels.missions.W40k11eSecondaryMission
import com.selvivia.forcesmodels.stratagems.StratagemData
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

open class ResearchViewModel : ViewModel() {

    /**
     * Catalogue selection and repository are read from the current state on each search. Every
     * result carries the selected repository id, or null when none is selected.
     */
    private val _state = MutableStateFlow(ResearchState())

    /**
     * Every source starts empty. A section whose list is still empty adds nothing to the results.
     */
    private var catalogueUnits: List<CatalogueUnit> = emptyList()
    private var strategems: List<StratagemData> = emptyList()
    private var w40k11ePrimaryMissions: List<W40k11ePrimaryMission> = emptyList()
    private var w40k11eSecondaryMissions: List<W40k11eSecondaryMission> = emptyList()
    /**
     * When this is null, every 11E result gets a null packName.
     */
    private var w40k11eMissionPackName: String? = null
    private var deploymentMaps: List<DeploymentMapData> = emptyList()
    private var primaryMissions: List<PrimaryMissionData> = emptyList()
    private var aosBattleplans: List<AoSBattleplanData> = emptyList()
    private var aosBattleTactics: List<AoSBattleTacticData> = emptyList()

    /**
     * Non-unit sections are filled in a fixed order, each with its own cap: units 20, stratagems
     * 10, deployment maps 10, primary missions 10, battleplans 12, tactics 18, 11E primaries 12,
     * 11E secondaries 18. That gives at most 110 results.
     */
    fun performFuzzySearch(query: String): List<SearchResult> {
        // Lowercasing and then normalizing quotes must match the form built for every searched
        // field below. Otherwise curly and straight quotes, or differing case, would stop
        // containment from matching.
        val lowerQuery = normalizeQuotes(query.lowercase())
        val selectedCatalogues = _state.value.selectedCatalogues

        // First filter by selected catalogues
        val catalogueFilteredUnits = if (selectedCatalogues.isNotEmpty()) {
            // An empty selection means no catalogue restriction, not no units.
            catalogueUnits.filter { selectedCatalogues.contains(it.catalogueName) }
        } else {
            catalogueUnits
        }

        // Then apply custom filters
        val baseUnits = applyCustomFilters(catalogueFilteredUnits)

        // First, check for catalogue-specific results
        // Match catalogues that contain the query or all words in the query
        val catalogueMatches = baseUnits
            .map { it.catalogueName }
            .distinct()
            .filter {
                val normalizedCatalogueName = normalizeQuotes(it.lowercase())
                // A catalogue matches if its name contains the whole query or every
                // space-separated word in any order. Doubled spaces yield an empty word, which
                // every string contains, so they never block a match.
                normalizedCatalogueName.contains(lowerQuery) ||
                        lowerQuery.split(" ").all { word ->
                            normalizedCatalogueName.contains(word)
                        }
            }

        // If we found catalogue matches, show only units from those catalogues
        if (catalogueMatches.isNotEmpty()) {
            // A query that matches any catalogue name returns here with up to 100 units from those
            // catalogues, sorted by name, so stratagems, maps, missions, battleplans and tactics
            // are never searched for it. An empty query is contained in every catalogue name, so
            // it lands here whenever any unit passes the filters.
            return baseUnits
                .filter { catalogueMatches.contains(it.catalogueName) }
                .sortedBy { it.name }
                .map { unit ->
                    SearchResult(
                        id = unit.id,
                        name = unit.name,
                        catalogueName = unit.catalogueName,
                        points = unit.points,
                        role = unit.role,
                        repository = _state.value.selectedRepository?.id,
                        resultType = SearchResultType.UNIT
                    )
                }
                .take(100)
        }

        val results = mutableListOf<SearchResult>()

        // Simple containment matching - check if unit name contains query or if query words match name words
        val unitResults = baseUnits.filter { unit ->
            val normalizedUnitName = normalizeQuotes(unit.name.lowercase())
            // Unit names match on the whole query or on all its words, like catalogues. sortedBy
            // is stable, so names starting with the query come first and each group keeps its
            // incoming order.
            normalizedUnitName.contains(lowerQuery) ||
                    lowerQuery.split(" ").all { word ->
                        normalizedUnitName.contains(word)
                    }
        }
            // Names starting with the query come first
            .sortedBy { if (normalizeQuotes(it.name.lowercase()).startsWith(lowerQuery)) 0 else 1 }
            .map { unit ->
                SearchResult(
                    id = unit.id,
                    name = unit.name,
                    catalogueName = unit.catalogueName,
                    points = unit.points,
                    role = unit.role,
                    repository = _state.value.selectedRepository?.id,
                    resultType = SearchResultType.UNIT
                )
            }
            .take(20)

        results.addAll(unitResults)

        // Search stratagems using simple containment
        if (strategems.isNotEmpty()) {
            val stratagemResults = strategems.filter { stratagem ->
                val normalizedName = normalizeQuotes(stratagem.name.lowercase())
                val normalizedType = normalizeQuotes(stratagem.type.lowercase())
                val normalizedPhase = normalizeQuotes(stratagem.phase.lowercase())
                val normalizedLegend = normalizeQuotes(stratagem.legend.lowercase())
                val normalizedDescription = normalizeQuotes(stratagem.descriptionPlain.lowercase())
                // Stratagems match only on the whole query as one substring, with no per-word
                // fallback. This applies to name, type, phase, legend or plain description.
                normalizedName.contains(lowerQuery) ||
                        normalizedType.contains(lowerQuery) ||
                        normalizedPhase.contains(lowerQuery) ||
                        normalizedLegend.contains(lowerQuery) ||
                        normalizedDescription.contains(lowerQuery)
            }
                .sortedBy { if (normalizeQuotes(it.name.lowercase()).startsWith(lowerQuery)) 0 else 1 }
                .map { stratagem ->
                    SearchResult(
                        id = "stratagem_${stratagem.id}",
                        name = stratagem.name,
                        catalogueName = stratagem.factionPrefix,
                        points = "${stratagem.cpCost}CP",
                        role = stratagem.type,
                        repository = _state.value.selectedRepository?.id,
                        resultType = SearchResultType.STRATAGEM,
                        phase = stratagem.phase,
                        faction = stratagem.detachment,
                        legend = stratagem.legend,
                        whenText = stratagem.whenText,
                        targetText = stratagem.targetText,
                        effectText = stratagem.effectText,
                        restrictionsText = stratagem.restrictionsText
                    )
                }
                .take(10)

            results.addAll(stratagemResults)
        }

        // Search deployment maps using simple containment
        if (deploymentMaps.isNotEmpty()) {
            val deploymentMapResults = deploymentMaps.filter { map ->
                val normalizedName = normalizeQuotes(map.name.lowercase())
                // A null description or zone text never matches, because of the "== true" checks
                // below.
                val normalizedDescription = map.description?.let { normalizeQuotes(it.lowercase()) }
                val normalizedZones = map.deploymentZones?.let { normalizeQuotes(it.lowercase()) }
                normalizedName.contains(lowerQuery) ||
                        normalizedDescription?.contains(lowerQuery) == true ||
                        normalizedZones?.contains(lowerQuery) == true
            }
                .sortedBy { if (normalizeQuotes(it.name.lowercase()).startsWith(lowerQuery)) 0 else 1 }
                .map { map ->
                    SearchResult(
                        id = "deployment_map_${map.id}",
                        name = map.name,
                        catalogueName = "Deployment",
                        points = null,
                        role = "Deployment Map",
                        repository = _state.value.selectedRepository?.id,
                        resultType = SearchResultType.DEPLOYMENT_MAP,
                        description = map.description,
                        deploymentZones = map.deploymentZones,
                        image = DeploymentMapAssets.getAssetFileName(map.name)
                    )
                }
                .take(10)

            results.addAll(deploymentMapResults)
        }

        // Search Primary Missions using simple containment
        if (primaryMissions.isNotEmpty()) {
            val primaryMissionResults = primaryMissions.filter { mission ->
                val normalizedName = normalizeQuotes(mission.name.lowercase())
                val normalizedDescription = normalizeQuotes(mission.description.lowercase())
                val normalizedObjectives = mission.objectives?.let { normalizeQuotes(it.lowercase()) }
                val normalizedScoringMethod = mission.scoringMethod?.let { normalizeQuotes(it.lowercase()) }
                val normalizedSpecialRules = mission.specialRules?.let { normalizeQuotes(it.lowercase()) }

                // Also match generic mission search terms
                val matchesMissionQuery = (lowerQuery.contains("mission") && !lowerQuery.contains("battleplan")) ||
                        lowerQuery.contains("primary")

                normalizedName.contains(lowerQuery) ||
                        normalizedDescription.contains(lowerQuery) ||
                        normalizedObjectives?.contains(lowerQuery) == true ||
                        normalizedScoringMethod?.contains(lowerQuery) == true ||
                        normalizedSpecialRules?.contains(lowerQuery) == true ||
                        matchesMissionQuery
            }
                .sortedBy { if (normalizeQuotes(it.name.lowercase()).startsWith(lowerQuery)) 0 else 1 }
                .map { mission ->
                    SearchResult(
                        id = "primary_mission_${mission.id}",
                        name = mission.name,
                        catalogueName = "Primary Mission",
                        points = "${mission.maxVP} VP max",
                        role = mission.type,
                        repository = _state.value.selectedRepository?.id,
                        resultType = SearchResultType.PRIMARY_MISSION,
                        description = mission.description,
                        objectives = mission.objectives,
                        scoringMethod = mission.scoringMethod,
                        specialRules = mission.specialRules
                    )
                }
                .take(10)

            results.addAll(primaryMissionResults)
        }

        if (aosBattleplans.isNotEmpty()) {
            val battleplanResults = aosBattleplans.filter { battleplan ->
                val normalizedName = normalizeQuotes(battleplan.name.lowercase())
                val normalizedDescription = normalizeQuotes(battleplan.description.lowercase())
                val normalizedVictoryConditions = battleplan.victoryConditions?.let { normalizeQuotes(it.lowercase()) }
                val normalizedUnderdogMechanic = battleplan.underdogMechanic?.let { normalizeQuotes(it.lowercase()) }

                // Any query containing "battleplan" or "mission" matches every battleplan, up to
                // the cap of 12.
                val matchesBattleplanQuery = lowerQuery.contains("battleplan") ||
                        lowerQuery.contains("mission")

                normalizedName.contains(lowerQuery) ||
                        normalizedDescription.contains(lowerQuery) ||
                        normalizedVictoryConditions?.contains(lowerQuery) == true ||
                        normalizedUnderdogMechanic?.contains(lowerQuery) == true ||
                        matchesBattleplanQuery
            }
                .sortedBy { if (normalizeQuotes(it.name.lowercase()).startsWith(lowerQuery)) 0 else 1 }
                .map { battleplan ->
                    SearchResult(
                        id = "aos_battleplan_${battleplan.id}",
                        name = battleplan.name,
                        catalogueName = "Battleplans",
                        points = null,
                        role = "Battleplan",
                        repository = _state.value.selectedRepository?.id,
                        resultType = SearchResultType.BATTLEPLAN,
                        description = battleplan.description,
                        table = battleplan.table,
                        objectives = battleplan.victoryConditions,
                        scoringMethod = battleplan.underdogMechanic,
                        abilities = battleplan.abilities.map {
                            // Abilities are copied field by field into result objects. The list
                            // keeps the battleplan's own order.
                            AoSBattleplanAbilityResult(
                                name = it.name,
                                timing = it.timing,
                                effect = it.effect,
                                usedBy = it.usedBy
                            )
                        }
                    )
                }
                .take(12)

            results.addAll(battleplanResults)
        }

        if (aosBattleTactics.isNotEmpty()) {
            val battleTacticResults = aosBattleTactics.filter { tactic ->
                val normalizedName = normalizeQuotes(tactic.name.lowercase())
                val normalizedDescription = normalizeQuotes(tactic.description.lowercase())
                val normalizedCategory = normalizeQuotes(tactic.category.lowercase())

                // Any query containing "tactic" matches every tactic. "card 3" selects only the
                // tactic whose cardNumber renders as 3; capitals and quote styles in the query are
                // already folded.
                val matchesTacticQuery = lowerQuery.contains("tactic") ||
                        lowerQuery.contains("battle tactic") ||
                        lowerQuery == "card ${tactic.cardNumber}"

                normalizedName.contains(lowerQuery) ||
                        normalizedDescription.contains(lowerQuery) ||
                        normalizedCategory.contains(lowerQuery) ||
                        matchesTacticQuery
            }
                .sortedBy { if (normalizeQuotes(it.name.lowercase()).startsWith(lowerQuery)) 0 else 1 }
                .map { tactic ->
                    SearchResult(
                        id = "aos_battle_tactic_${tactic.id}",
                        name = tactic.name,
                        catalogueName = "Battle Tactics",
                        points = null,
                        role = tactic.category,
                        repository = _state.value.selectedRepository?.id,
                        resultType = SearchResultType.BATTLE_TACTIC,
                        description = tactic.description,
                        category = tactic.category,
                        cardNumber = tactic.cardNumber
                    )
                }
                .take(18)

            results.addAll(battleTacticResults)
        }

        // Search 11E Primary Missions
        val w11ePrimaryResults = w40k11ePrimaryMissions
            .filter { m ->
                val objectivesText = m.objectives.joinToString(" ") { it.description }
                val actionsText = m.actions.joinToString(" ") { it.name }
                // Objective descriptions and action names are space-joined so one containment
                // check covers all of them. A query that spans two objectives can therefore match
                // across the join.
                listOf(m.name, m.lore, objectivesText, actionsText)
                    .any { normalizeQuotes(it.lowercase()).contains(lowerQuery) }
                        || lowerQuery.contains("mission") || lowerQuery.contains("primary")
            }
            .sortedBy { if (normalizeQuotes(it.name.lowercase()).startsWith(lowerQuery)) 0 else 1 }
            .map { m ->
                SearchResult(
                    id = "w11e_primary_mission_${m.name}",
                    name = m.name,
                    catalogueName = "Primary Mission",
                    role = "Primary Mission",
                    repository = _state.value.selectedRepository?.id,
                    resultType = SearchResultType.PRIMARY_MISSION,
                    description = m.lore.takeIf { it.isNotBlank() },
                    objectives = formatObjectives(m.objectives),
                    specialRules = formatActions(m.actions),
                    packName = w40k11eMissionPackName
                )
            }
            .take(12)

        // Search 11E Secondary Missions
        val w11eSecondaryResults = w40k11eSecondaryMissions
            .filter { m ->
                val objectivesText = m.objectives.joinToString(" ") { it.description }
                listOf(m.name, m.lore, m.description, objectivesText)
                    .any { normalizeQuotes(it.lowercase()).contains(lowerQuery) }
                        || lowerQuery.contains("secondary") || lowerQuery.contains("mission")
            }
            .sortedBy { if (normalizeQuotes(it.name.lowercase()).startsWith(lowerQuery)) 0 else 1 }
            .map { m ->
                SearchResult(
                    id = "w11e_secondary_mission_${m.name}",
                    name = m.name,
                    catalogueName = "Secondary Mission",
                    role = "Secondary Mission",
                    repository = _state.value.selectedRepository?.id,
                    resultType = SearchResultType.PRIMARY_MISSION,
                    description = m.description.takeIf { it.isNotBlank() } ?: m.lore.takeIf { it.isNotBlank() },
                    objectives = formatObjectives(m.objectives),
                    specialRules = formatActions(m.actions),
                    packName = w40k11eMissionPackName
                )
            }
            .take(18)

        // Both 11E lists are computed above but appended only here, so they always come after
        // every other section.
        results.addAll(w11ePrimaryResults)
        results.addAll(w11eSecondaryResults)

        return results
    }

}
