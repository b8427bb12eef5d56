/*
 * Converts a parsed mission pack plus a layout file into the app's mission model in one pass.
 * toMissions copies each section field by field and hands objectives and actions to the private
 * toModel extensions. Presets are joined to layouts by name so that image URLs can be resolved.
 * Missing preset and pairing strings become empty strings instead of nulls.
 */
package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.network.GameDatacardsService

object GameDatacardsMissionMapper {

    fun toMissions(pack: GameDatacardsMissionFile, layoutFile: GameDatacardsLayoutFile): W40k11eMissions {
        // associateBy keeps the last layout for a duplicated name.
        val layoutByName = layoutFile.layouts.associateBy { it.name }

        return W40k11eMissions(
            id = pack.id,
            name = pack.name,
            battleSizes = pack.battleSizes.map {
                W40k11eBattleSize(
                    name = it.name,
                    pointsLimit = it.pointsLimit,
                    detachmentPointsLimit = it.detachmentPointsLimit,
                    enhancementLimit = it.enhancementLimit,
                )
            },
            deployments = pack.deployments.map { it.name },
            forceDispositions = pack.forceDispositions.map { it.name },
            missionTwists = pack.missionTwists.map {
                W40k11eMissionTwist(name = it.name, lore = it.lore, rules = it.rules)
            },
            primaryMissions = pack.primaryMissions.map { m ->
                W40k11ePrimaryMission(
                    name = m.name,
                    lore = m.lore,
                    objectives = m.objectives.map { it.toModel() },
                    actions = m.actions.map { it.toModel() },
                    forceDispositionPairings = m.forceDispositions.map {
                        // A null friendly or opposition side becomes an empty string.
                        W40k11eForceDispositionPairing(
                            friendly = it.friendly ?: "",
                            opposition = it.opposition ?: "",
                            recommendedPresets = it.recommendedPresets,
                        )
                    },
                )
            },
            secondaryMissions = pack.secondaryMissions.map { m ->
                W40k11eSecondaryMission(
                    name = m.name,
                    lore = m.lore,
                    description = m.description,
                    objectives = m.objectives.map { it.toModel() },
                    actions = m.actions.map { it.toModel() },
                )
            },
            presets = pack.presets.map { p ->
                val layout = p.layout?.let { layoutByName[it] }
                // If the layout name is null or not found, both image URLs stay null. Otherwise
                // cdnImage is used as given, and baseImage is turned into a URL only when cdnImage
                // is null. The measurement image has no CDN alternative.
                W40k11eMissionPreset(
                    name = p.name,
                    deployment = p.deployment ?: "",
                    layoutName = p.layout ?: "",
                    mapImageUrl = layout?.let { l -> l.cdnImage ?: l.baseImage?.let { GameDatacardsService.layoutImageUrl(it) } },
                    measurementImageUrl = layout?.measurementImage?.let { GameDatacardsService.layoutImageUrl(it) },
                )
            },
        )
    }

    /**
     * Each scoring entry becomes one display line, and entries that produce empty text are
     * removed.
     */
    private fun GameDatacardsObjective.toModel(): W40k11eObjective = W40k11eObjective(
        name = name,
        whenText = whenText,
        scoring = scoring.map { s ->
            val vp = s.victoryPoints?.let { "$it VP" }
            // Blank criteria are treated like a missing value, so no dangling separator is
            // appended.
            val crit = s.scoringCriteria.takeIf { it.isNotBlank() }
            // For example, 5 VP with "Hold centre" gives "5 VP — Hold centre". A null VP with
            // blank criteria gives "", which the filter drops, so the result can be shorter than
            // the source list.
            listOfNotNull(vp, crit).joinToString(" \u2014 ")
        }.filter { it.isNotBlank() },
    )

    private fun GameDatacardsMissionAction.toModel(): W40k11eMissionAction = W40k11eMissionAction(
        name = name,
        startsText = startsText,
        effect = effect,
    )
}
