/*
 * Defines the string names under which settings are stored, plus tables of older names and
 * per-game prefixes. Fixed keys are constants. Stat-preview keys are built at run time by
 * statPreviewKey, from a prefix taken from GAME_SYSTEM_STAT_PREFIXES and a stat name. Two maps
 * pair earlier key names with current ones: one for stat-preview keys and one for general renames.
 * A saved value is read back only under the same string, so changing any value here makes earlier
 * saved settings unreachable unless a map entry pairs the old string with the new one.
 */
package com.selvivia.forcescore.settings

/**
 * Every constant value starts with "options.". The family prefixes inside these names (w40k, waos,
 * kt, whh3e and so on) are lowercase, unlike the uppercase stat prefixes in
 * GAME_SYSTEM_STAT_PREFIXES, so the two sets can't be swapped for each other.
 */
object SettingsKeys {
    const val THEME = "options.theme"
    const val THEME_PRIMARY_LIGHT_TINT = "options.themePrimaryLightTint"
    const val THEME_PRIMARY_DARK_TINT = "options.themePrimaryDarkTint"
    const val THEME_SECONDARY_LIGHT_TINT = "options.themeSecondaryLightTint"
    const val THEME_SECONDARY_DARK_TINT = "options.themeSecondaryDarkTint"
    const val THEME_COLORS_LINKED = "options.themeColorsLinked"
    const val THEME_SWATCH = "options.themeSwatch"
    const val DISABLE_DYNAMIC_BACKGROUNDS = "options.disableDynamicBackgrounds"
    const val FORCE_LIST_SORT_ORDER = "options.forceListSortOrder"
    /**
     * The stored string ends in "WhenNone" while the constant name says WhenZero, so refer to the
     * constant rather than retyping the string.
     */
    const val FORCE_LIST_HIDES_COST_WHEN_ZERO = "options.forceListHideCostWhenNone"
    const val FORCE_LIST_HIDES_NOTES = "options.forceListHideNotes"
    const val FORCE_LIST_NOTE_LINE_LIMIT = "options.forceListNoteLineLimit"
    const val ABILITY_TEXT_LINE_LIMIT = "options.abilityTextLineLimit"
    const val KEEP_AWAKE_IN_UNIT_DETAILS = "options.keepAwakeWhenInUnitDetails"
    const val USELESS_KNOWLEDGE_TYPE = "options.uselessKnowledgeType"
    const val THUMBNAIL_DISPLAY_STYLE = "options.thumbnailDisplayStyle"
    const val THUMBNAIL_SIZE = "options.thumbnailSize"
    const val THUMBNAIL_SHAPE = "options.thumbnailShape"
    const val FACTION_BADGE_STYLE = "options.factionBadgeStyle"
    const val THUMBNAIL_ALIGNMENT = "options.thumbnailAlignment"
    const val ROSTER_EDIT_DISPLAY_MODE = "options.rosterEditDisplayMode"
    const val FORCES_LIST_HIDE_RECENT = "options.forcesListHideRecent"
    const val FORCES_LIST_NUMBER_OF_RECENT = "options.forcesListNumberOfRecent"
    const val FORCES_LIST_SHOW_FILE_EXTENSION = "options.forcesListShowFileExtension"
    const val FORCES_LIST_SORT_ORDER = "options.forcesListSortOrder"
    const val FORCES_LIST_GROUP_SYNCED_BY_SYSTEM =
        "options.forcesListGroupSyncedByGameSystem"
    const val GAMES_GROUP_BY_SYSTEM = "options.gamesGroupByGameSystem"
    const val ENABLE_GAME_PLANS = "options.enableGamePlans"
    const val FORCE_LIST_SHOW_CHILD_SELECTIONS = "options.forceListShowChildSelections"
    const val FORCE_LIST_LARGE_ROW_STATS = "options.forceListLargeRowStats"
    const val USE_LOCAL_SERVER = "options.useLocalServer"
    const val ENABLE_SOUND = "options.enableSound"
    const val SIDEBAR_EXPANDED_WIDTH = "options.sidebarExpandedWidth"
    const val MATHHAMMER_HIGH_COMPLEXITY = "options.mathhammerHighComplexity"
    const val LAST_SELECTED_GAME_SYSTEM_REPOSITORY_ID =
        "options.lastSelectedGameSystemRepositoryId"
    const val LAST_GAME_MY_NAME =
        "options.lastGameMyName"
    const val PRIMARY_GAME_SYSTEM_REPOSITORY_ID = "options.primaryGameSystemRepositoryId"
    const val W40K_KEYWORD_HIGHLIGHTING = "options.w40kKeywordHighlighting"
    const val W40K_ORGANIZE_META_BY_FACTION = "options.w40kOrganizeMetaByFaction"
    const val W40K_GROUP_LEADER_ABILITIES = "options.w40kGroupLeaderAbilities"
    const val W40K_FORCE_LIST_DISPLAY_POWER_LEVEL =
        "options.w40kForceListDisplayPowerLevel"
    const val W40K_DISPLAY_WEAPON_TYPES_AS_ICONS =
        "options.w40kDisplayWeaponTypesAsIcons"
    const val W40K_WEAPON_SORT_ORDER = "options.w40kWeaponSortOrder"
    const val W40K_WEAPON_SORT_DESCENDING = "options.w40kWeaponSortDescending"
    const val W40K_SHOW_ALL_MODEL_PROFILE_COUNTS =
        "options.w40kShowAllModelProfileCounts"
    const val WAOS_KEYWORD_HIGHLIGHTING = "options.waosKeywordHighlighting"
    const val WAOS_META_ORGANIZE_BY_GRAND_ALLIANCE =
        "options.waosMetaOrganizeByGrandAlliance"
    const val WARCRY_KEYWORD_HIGHLIGHTING = "options.warcryKeywordHighlighting"
    const val KT_KEYWORD_HIGHLIGHTING = "options.ktKeywordHighlighting"
    const val KT_APPEND_DISTANCES = "options.ktAppendDistances"
    const val KT_HIGHLIGHT_DISTANCE_SYMBOLS = "options.ktHighlightDistanceSymbols"
    const val KT_APPEND_ABSOLUTE_DISTANCE = "options.ktAppendAbsoluteDistance"
    /**
     * Each game family has its own sticky-header switch, stored under its own key, so adding a
     * family needs a new constant here.
     */
    const val W40K_DISABLE_STICKY_HEADERS = "options.w40kDisableStickyHeaders"
    const val WAOS_DISABLE_STICKY_HEADERS = "options.waosDisableStickyHeaders"
    const val WHH_DISABLE_STICKY_HEADERS = "options.whhDisableStickyHeaders"
    const val WHH3E_DISABLE_STICKY_HEADERS = "options.whh3eDisableStickyHeaders"
    const val WTOW_DISABLE_STICKY_HEADERS = "options.wtowDisableStickyHeaders"
    const val BFG_DISABLE_STICKY_HEADERS = "options.bfgDisableStickyHeaders"
    const val AT_DISABLE_STICKY_HEADERS = "options.atDisableStickyHeaders"
    const val KT_DISABLE_STICKY_HEADERS = "options.ktDisableStickyHeaders"
    const val WC_DISABLE_STICKY_HEADERS = "options.wcDisableStickyHeaders"
    const val WAP_DISABLE_STICKY_HEADERS = "options.wapDisableStickyHeaders"
    const val ME_DISABLE_STICKY_HEADERS = "options.meDisableStickyHeaders"
    const val AI_DISABLE_STICKY_HEADERS = "options.aiDisableStickyHeaders"
    const val SC_DISABLE_STICKY_HEADERS = "options.scDisableStickyHeaders"
    const val USE_EXPERIMENTAL_JSON_ROSTER_FORMAT =
        "options.useExperimentalJsonRosterFormat"
    const val RESEARCH_FILTERS = "options.researchFilters"
    const val SHARE_ANONYMOUS_DATA = "options.shareAnonymousData"

    /**
     * Joins "options." + prefix + "Preview" + stat + "InUnitRowKey" with no checks. For example,
     * prefix "WAOS" and stat "Save" give "options.WAOSPreviewSaveInUnitRowKey". An empty or
     * unknown prefix still yields a key of the same shape.
     */
    fun statPreviewKey(prefix: String, stat: String): String =
        "options.${prefix}Preview${stat}InUnitRowKey"

    /**
     * Pairs each older stat-preview key (left) with its current form (right). The right sides
     * match what statPreviewKey builds. The first six left sides lack the "options." prefix, and
     * the Control entry also lacks "In", so "WAOSPreviewControlUnitRowKey" becomes
     * "options.WAOSPreviewControlInUnitRowKey". The last entry already has the prefix and changes
     * only the stat spelling, from Psykic to Psychic.
     */
    val STAT_PREVIEW_LEGACY_KEY_MIGRATIONS: Map<String, String> = mapOf(
        "WAOSPreviewWoundsInUnitRowKey" to "options.WAOSPreviewWoundsInUnitRowKey",
        "WAOSPreviewMovementInUnitRowKey" to "options.WAOSPreviewMovementInUnitRowKey",
        "WAOSPreviewSaveInUnitRowKey" to "options.WAOSPreviewSaveInUnitRowKey",
        "WAOSPreviewBraveryInUnitRowKey" to "options.WAOSPreviewBraveryInUnitRowKey",
        "WAOSPreviewSpellsInUnitRowKey" to "options.WAOSPreviewSpellsInUnitRowKey",
        "WAOSPreviewControlUnitRowKey" to "options.WAOSPreviewControlInUnitRowKey",
        "options.W40KPreviewPsykicPowersInUnitRowKey" to
            "options.W40KPreviewPsychicPowersInUnitRowKey"
    )

    /**
     * Pairs older general key names (left) with current keys (right). The old forms vary: some
     * have no "options." prefix, some have a "Request" or "Key" suffix, some differ in
     * capitalisation, and one uses the one-m "mathhamer" spelling. The right sides refer to the
     * constants above, so changing a constant's string also changes where that old key maps to.
     */
    val KEY_RENAME_MIGRATIONS: Map<String, String> = mapOf(
        "options.ForceListSortOrder" to FORCE_LIST_SORT_ORDER,
        "forcesListHideRecentRequest" to FORCES_LIST_HIDE_RECENT,
        "forcesListNumberOfRecentRequest" to FORCES_LIST_NUMBER_OF_RECENT,
        "forcesListShowFileExtensionRequest" to FORCES_LIST_SHOW_FILE_EXTENSION,
        "ForcesListSortOrder" to FORCES_LIST_SORT_ORDER,
        "useLocalServerRequest" to USE_LOCAL_SERVER,
        "options.mathhamerHighComplexity" to MATHHAMMER_HIGH_COMPLEXITY,
        "W40KKeywordHighlighting" to W40K_KEYWORD_HIGHLIGHTING,
        "W40KOrganizeMetaByFaction" to W40K_ORGANIZE_META_BY_FACTION,
        "Warhammer40KGroupLeaderAbilities" to W40K_GROUP_LEADER_ABILITIES,
        "W40KForceListDisplayPowerLevel" to W40K_FORCE_LIST_DISPLAY_POWER_LEVEL,
        "W40KDisplayWeaponTypesAsIcons" to W40K_DISPLAY_WEAPON_TYPES_AS_ICONS,
        "W40KWeaponSortOrder" to W40K_WEAPON_SORT_ORDER,
        "warhammerW40KShowAllModelProfileCounts" to W40K_SHOW_ALL_MODEL_PROFILE_COUNTS,
        "WAOSKeywordHighlighting" to WAOS_KEYWORD_HIGHLIGHTING,
        "WAOSMetaOrganizeByGrandAlliance" to WAOS_META_ORGANIZE_BY_GRAND_ALLIANCE,
        "WCKeywordHighlighting" to WARCRY_KEYWORD_HIGHLIGHTING,
        "KTKeywordHighlighting" to KT_KEYWORD_HIGHLIGHTING,
        "KTAppendDistances" to KT_APPEND_DISTANCES,
        "options.enableSoundKey" to ENABLE_SOUND,
        "options.sidebarExpandedWidthKey" to SIDEBAR_EXPANDED_WIDTH
    )

    /**
     * Maps a game system identifier to the prefix passed to statPreviewKey. Several editions share
     * a prefix, so killTeam1stEdition through killTeam3rdEdition all use the same
     * options.KTPreview…InUnitRowKey entries. The Horus Heresy editions split into "WHH" and
     * "WHH3e". An identifier missing from the map gives null from get.
     */
    val GAME_SYSTEM_STAT_PREFIXES: Map<String, String> = mapOf(
        "adeptusTitanicus" to "AT",
        "aeronauticaImperialis" to "AI",
        "battlefleetGothic" to "BFG",
        "bloodBowl" to "BB",
        "bloodBowl3rdEdition" to "BB",
        "killTeam1stEdition" to "KT",
        "killTeam2ndEdition" to "KT",
        "killTeam3rdEdition" to "KT",
        "middleEarth" to "ME",
        "middleEarthWarOfTheRohirrim" to "WR",
        "starcraft" to "SC",
        "warcry" to "WC",
        "warhammer40k9thEdition" to "W40K",
        "warhammer40k10thEdition" to "W40K",
        "warhammer40k11thEdition" to "W40K",
        "warhammerAgeOfSigmar" to "WAOS",
        "warhammerAgeOfSigmar4thEdition" to "WAOS",
        "warhammerTheHorusHeresy2ndEdition" to "WHH",
        "warhammerTheHorusHeresy3rdEdition" to "WHH3e",
        "warhammerLegionsImperialis" to "HHLI",
        "warhammerTheOldWorld" to "WTOW"
    )
}
