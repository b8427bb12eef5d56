package com.selvivia.forcescore.featureflags

import com.selvivia.forcesmodels.GameSystem

/**
 * Canonical set of feature-flag keys. Using these constants (rather than
 * raw strings) across feature registrations and gating call sites
 * eliminates typo risk.
 *
 * List organised by feature.
 */
object FeatureFlagKeys {
    // ===== Meta — game-system flags (use forGameSystem helper) =====
    const val gameSystemWarhammer40k2e: String = "gamesystem.warhammer40k2e"

    /** Gates GamePlan support per game system ([forGamePlan] helper). */
    const val gamePlanBattlefleetGothic: String = "gameplan.battlefleetgothic"

    /** Gates Mathhammer support per game system ([forMathhammer] helper). */
    const val mathhammerBattlefleetGothic: String = "mathhammer.battlefleetgothic"

    // ===== Meta — feature-level rollout flags =====

    /** Rollout flag for the compose-time Save-to-account affordance. */
    const val composeSaveToAccount: String = "compose.savetoaccount"

    /** Tournament building + viewing. */
    const val metaGameSystemTournament: String = "meta.gamesystem.tournament"

    /** Progression Timeline browse + planned-event RSVP + AI recap. */
    const val metaGameSystemTimeline: String = "meta.gamesystem.timeline"

    /** Per-game-system flag for the Synergies tab on the GM Assistant screen. */
    const val metaGameSystemSynergies: String = "meta.gamesystem.synergies"

    /** Launch flag for the Star Charts tab on the Game Plans screen. */
    const val metaGameSystemWorldMap: String = "meta.gamesystem.worldmap"

    // ===== Mobile feature gates =====

    /** Gates the GM Command ActionLog mirror. */
    const val gamesLiveActivity: String = "games.liveactivity"

    /** Gates the GM Command Report Issue affordance. */
    const val gamesReporting: String = "games.reporting"

    // ===== AI rollout flag =====

    /** Kill-switch for the AI suggestion pipeline. */
    const val aiUnitSuggestions: String = "ai.unitsuggestions"

    // ===== ListForge Open-In =====

    /** Gates opening ListForge lists in the app. */
    const val listForgeOpenIn: String = "listforge.openin"

    // ===== Roster import =====

    /**
     * Allows importing rosters from plain text, Markdown, and GW App clip
     * formats.
     */
    const val rosterTextImport: String = "roster.textimport"

    // ===== Helpers =====

    fun forGameSystem(gameSystem: GameSystem): String? = when (gameSystem) {
        // Only warhammer40k2ndEdition has a game-system key; every other system maps to null, so
        // there is no flag to check for it. Gating another system needs both a new constant and a
        // new branch here.
        GameSystem.warhammer40k2ndEdition -> gameSystemWarhammer40k2e
        else -> null
    }

    /**
     * Per-game-plan flag lookup. Returns the flag key for BFG, which is
     * flag-gated, and `null` for everything else (default-active).
     */
    fun forGamePlan(gameSystem: GameSystem): String? = when (gameSystem) {
        // The else arm sends every system except battlefleetGothic to null, which the doc above
        // treats as default-active.
        GameSystem.battlefleetGothic -> gamePlanBattlefleetGothic
        else -> null
    }

    /**
     * Per-game-system flag lookup for the Mathhammer sheet's game-system
     * gate.
     */
    fun forMathhammer(gameSystem: GameSystem): String? = when (gameSystem) {
        // This key is separate from the game-plan key for the same system, so Mathhammer and
        // GamePlan support can be switched independently.
        GameSystem.battlefleetGothic -> mathhammerBattlefleetGothic
        else -> null
    }

    /** Flag for the attachment-catalogue pane. */
    const val w40kCatalogueAttachments: String = "w40k.attachments.catalogue"
}
