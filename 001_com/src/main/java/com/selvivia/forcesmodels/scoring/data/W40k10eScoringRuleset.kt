/*
 * Defines one built-in scoring ruleset with a single version. The category, source and
 * primary-source id constants are shared strings that tie sources, caps and windows back to their
 * categories. Sources come from two fixed entries plus one generated entry per name in the
 * secondary pool.
 */
package com.selvivia.forcesmodels.scoring.data

import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.scoring.CapScope
import com.selvivia.forcesmodels.scoring.CommandPointsCatalog
import com.selvivia.forcesmodels.scoring.GameStructure
import com.selvivia.forcesmodels.scoring.RulesetVersion
import com.selvivia.forcesmodels.scoring.ScoreCap
import com.selvivia.forcesmodels.scoring.ScoreInputStyle
import com.selvivia.forcesmodels.scoring.ScoringCategory
import com.selvivia.forcesmodels.scoring.ScoringRuleset
import com.selvivia.forcesmodels.scoring.ScoringSource
import com.selvivia.forcesmodels.scoring.ScoringTerminology
import com.selvivia.forcesmodels.scoring.ScoringWindow
import com.selvivia.forcesmodels.scoring.SourceLifecycle

/**
 * Built-in scoring ruleset for the 10th edition Pariah Nexus mission pack:
 * Primary, Secondary and Battle Ready categories.
 */
object W40k10eScoringRuleset {
    /**
     * Used both as the ruleset's own id and as the version's rulesetId, so the version always
     * points back at this ruleset.
     */
    const val RULESET_ID = "w40k10e.pariah-nexus"
    const val VERSION_ID = "w40k10e.pariah-nexus.v1"

    // Category ids.
    const val PRIMARY = "primary"
    /**
     * Referenced by each generated secondary source and by the end-of-command, end-turn and
     * end-game windows.
     */
    const val SECONDARY = "secondary"
    /**
     * Also used as the id of the Battle Ready source, so this one string names both a category and
     * a source.
     */
    const val BATTLE_READY = "battle-ready"

    // Id of the primary mission source.
    const val PRIMARY_SOURCE = "primary-mission"

    /**
     * The secondary mission cards; each one becomes a drawn source in the
     * secondary category. Declared before [ruleset], which reads it.
     */
    private val secondaryPool = listOf(
        "Assassination",
        "Behind Enemy Lines",
        "Bring It Down",
        "Cleanse",
        "Containment",
        "Cull the Horde",
        "Defend Stronghold",
        "Engage on All Fronts",
        "Establish Locus",
        "Extend Battle Lines",
        "Marked for Death",
        "No Prisoners",
        "Overwhelming Force",
        "Recover Assets",
        "Sabotage",
        "Secure No Man's Land",
        "Storm Hostile Objective",
    )

    /**
     * The three category maximums add up to the version's gameMaximum: 50 + 40 + 10 = 100. Primary
     * is further limited to 15 per round by the cap, so reaching 50 needs scoring in at least four
     * rounds (15 × 3 = 45). Battle Ready may only be scored in the end-game window.
     */
    val ruleset = ScoringRuleset(
        id = RULESET_ID,
        gameSystemName = "warhammer40k10thEdition",
        name = "Pariah Nexus",
        versions = listOf(
            RulesetVersion(
                id = VERSION_ID,
                rulesetId = RULESET_ID,
                version = "1.0",
                structure = GameStructure(
                    5,
                    2,
                    phases = listOf("Command", "Movement", "Shooting", "Charge", "Fight"),
                ),
                categories = listOf(
                    ScoringCategory(
                        id = PRIMARY,
                        name = "Primary",
                        shortName = "Pri",
                        maximumScore = 50,
                        displayOrder = 0,
                        inputStyle = ScoreInputStyle.INCREMENT,
                        incrementSteps = listOf(1, 4, 5),
                    ),
                    ScoringCategory(
                        id = SECONDARY,
                        name = "Secondary",
                        shortName = "Sec",
                        maximumScore = 40,
                        displayOrder = 1,
                        inputStyle = ScoreInputStyle.CARD_SELECTION,
                        incrementSteps = listOf(1, 2, 3, 4, 5),
                    ),
                    ScoringCategory(
                        id = BATTLE_READY,
                        name = "Battle Ready",
                        shortName = "Paint",
                        maximumScore = 10,
                        displayOrder = 2,
                        inputStyle = ScoreInputStyle.BOOLEAN,
                    ),
                ),
                sources = buildList {
                    // Uses named arguments, so every ScoringSource parameter not listed here keeps
                    // its default.
                    add(
                        ScoringSource(
                            id = PRIMARY_SOURCE,
                            categoryId = PRIMARY,
                            name = "Primary Mission",
                            description = "Scored per the mission card's objective, from the second battle round.",
                        ),
                    )
                    // These arguments are positional, so each value binds by the order of
                    // ScoringSource's constructor parameters. If that order changes, these values
                    // can shift to other parameters without a compile error wherever the types
                    // still match.
                    add(
                        ScoringSource(
                            BATTLE_READY,
                            BATTLE_READY,
                            "Battle Ready",
                            10,
                            false,
                            SourceLifecycle.ALWAYS_ACTIVE,
                            10,
                        ),
                    )
                    // Builds 17 sources here, for 19 in total. Each id is lowercased, then every
                    // run of characters other than a-z and 0-9 becomes one hyphen. For example,
                    // "Secure No Man's Land" becomes "secondary:secure-no-man-s-land". Two names
                    // that normalise to the same text would produce duplicate ids.
                    for (name in secondaryPool) {
                        // Secondary sources get the DRAWN lifecycle and no description, unlike the
                        // two fixed sources.
                        add(
                            ScoringSource(
                                id = "secondary:" + name.lowercase().replace(Regex("[^a-z0-9]+"), "-"),
                                categoryId = SECONDARY,
                                name = name,
                                lifecycle = SourceLifecycle.DRAWN,
                            ),
                        )
                    }
                },
                // Primary is capped at 15 VP per battle round.
                caps = listOf(
                    ScoreCap(
                        id = "primary-per-round",
                        categoryIds = listOf(PRIMARY),
                        scope = CapScope.ROUND,
                        maximum = 15,
                        label = "Primary per battle round",
                    ),
                ),
                windows = listOf(
                    ScoringWindow(
                        id = "end-command",
                        timing = "End of Command phase",
                        allowedCategoryIds = listOf(PRIMARY, SECONDARY),
                    ),
                    ScoringWindow(
                        id = "end-turn",
                        timing = "End of turn",
                        allowedCategoryIds = listOf(SECONDARY),
                    ),
                    ScoringWindow(
                        id = "end-game",
                        timing = "End of battle",
                        allowedCategoryIds = listOf(PRIMARY, SECONDARY, BATTLE_READY),
                    ),
                ),
                gameMaximum = 100,
                terminology = ScoringTerminology(
                    rulesetLabel = "Mission Pack",
                    missionLabel = "Mission",
                    roundLabel = GameSystem.warhammer40k10thEdition.roundLabel(),
                    turnLabel = "Turn",
                    pointsLabel = "VP",
                ),
                // Command point resources for this game system.
                resources = CommandPointsCatalog.resourcesFor("warhammer40k10thEdition"),
            ),
        ),
    )
}
