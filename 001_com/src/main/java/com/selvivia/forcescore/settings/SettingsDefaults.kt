/*
 * Holds the fallback value for each setting as a compile-time constant, grouped by area and game
 * system. Other settings code reads these values: ReportingConsent passes SHARE_ANONYMOUS_DATA to
 * SettingsStore.getBool as its fallback. The string defaults for badge style and edit mode name
 * enum entries, so their spelling must match those entry names.
 */
package com.selvivia.forcescore.settings

/**
 * Centralized defaults for settings.
 */
object SettingsDefaults {
    // Theme
    const val THEME = "default"

    // Theme variants
    const val THEME_PRIMARY_LIGHT_TINT: String = ""
    const val THEME_PRIMARY_DARK_TINT: String = ""
    const val THEME_SECONDARY_LIGHT_TINT: String = ""
    const val THEME_SECONDARY_DARK_TINT: String = ""

    // UI
    const val THEME_COLORS_LINKED = true
    const val THEME_SWATCH = ""
    const val DISABLE_DYNAMIC_BACKGROUNDS = false
    const val FORCE_LIST_SORT_ORDER = "list"
    const val FORCE_LIST_HIDES_COST_WHEN_ZERO = false
    const val FORCE_LIST_HIDES_NOTES = false
    const val FORCE_LIST_NOTE_LINE_LIMIT = 4
    const val ABILITY_TEXT_LINE_LIMIT = 2
    const val KEEP_AWAKE_IN_UNIT_DETAILS = false
    const val USELESS_KNOWLEDGE_TYPE = "allWarhammer"
    const val THUMBNAIL_DISPLAY_STYLE = "Avatar"
    const val THUMBNAIL_SIZE = "Small"
    const val THUMBNAIL_SHAPE = "Circle"
    /**
     * FactionBadgeStyle.fromName compares this with the exact enum name, so "TwoTone" gives
     * TwoTone; a misspelling would also end up at TwoTone through the fallback, which hides the
     * mistake.
     */
    const val FACTION_BADGE_STYLE = "TwoTone"
    const val THUMBNAIL_ALIGNMENT = "Centered"
    /**
     * RosterEditDisplayMode.fromStored matches this case-sensitively, and unmatched text also
     * yields Regular.
     */
    const val ROSTER_EDIT_DISPLAY_MODE = "Regular"
    const val FORCES_LIST_HIDE_RECENT = false
    /**
     * This is a String, unlike the Int line limits above, so a reader gets the text "2" and must
     * convert it.
     */
    const val FORCES_LIST_NUMBER_OF_RECENT = "2"
    const val FORCES_LIST_SHOW_FILE_EXTENSION = false
    const val FORCES_LIST_SORT_ORDER = "created"
    const val FORCES_LIST_GROUP_SYNCED_BY_SYSTEM = false
    const val GAMES_GROUP_BY_SYSTEM = true
    const val ENABLE_GAME_PLANS = false
    const val FORCE_LIST_SHOW_CHILD_SELECTIONS = false
    const val FORCE_LIST_LARGE_ROW_STATS = false

    // Local server and sound
    const val USE_LOCAL_SERVER = false
    const val ENABLE_SOUND = false

    // Sidebar, Mathhammer and game system
    const val SIDEBAR_EXPANDED_WIDTH = false
    const val MATHHAMMER_HIGH_COMPLEXITY = false
    const val LAST_SELECTED_GAME_SYSTEM_REPOSITORY_ID = ""
    const val LAST_GAME_MY_NAME = ""
    const val PRIMARY_GAME_SYSTEM_REPOSITORY_ID = ""

    // Warhammer 40k
    const val W40K_KEYWORD_HIGHLIGHTING = false
    const val W40K_ORGANIZE_META_BY_FACTION = false
    /**
     * This is one of only two true defaults in this group; the other is
     * W40K_DISPLAY_WEAPON_TYPES_AS_ICONS.
     */
    const val W40K_GROUP_LEADER_ABILITIES = true
    const val W40K_FORCE_LIST_DISPLAY_POWER_LEVEL = false
    const val W40K_DISPLAY_WEAPON_TYPES_AS_ICONS = true
    const val W40K_WEAPON_SORT_ORDER = "list"
    const val W40K_WEAPON_SORT_DESCENDING = false
    const val W40K_SHOW_ALL_MODEL_PROFILE_COUNTS = false
    
    // Warhammer AoS
    const val WAOS_KEYWORD_HIGHLIGHTING = false
    const val WAOS_META_ORGANIZE_BY_GRAND_ALLIANCE = false
    
    // Warcry
    const val WARCRY_KEYWORD_HIGHLIGHTING = false
    
    // Killteam
    const val KT_KEYWORD_HIGHLIGHTING = false
    const val KT_APPEND_DISTANCES = false
    const val KT_HIGHLIGHT_DISTANCE_SYMBOLS = false
    const val KT_APPEND_ABSOLUTE_DISTANCE = false
    
    // Sticky Headers
    const val W40K_DISABLE_STICKY_HEADERS = false
    /**
     * Each game system has its own flag, and every one here is false, so sticky headers are not
     * disabled by default for any of them.
     */
    const val WAOS_DISABLE_STICKY_HEADERS = false
    const val WHH_DISABLE_STICKY_HEADERS = false
    const val WHH3E_DISABLE_STICKY_HEADERS = false
    const val WTOW_DISABLE_STICKY_HEADERS = false
    const val BFG_DISABLE_STICKY_HEADERS = false
    const val AT_DISABLE_STICKY_HEADERS = false
    const val KT_DISABLE_STICKY_HEADERS = false
    const val WC_DISABLE_STICKY_HEADERS = false
    const val WAP_DISABLE_STICKY_HEADERS = false
    const val ME_DISABLE_STICKY_HEADERS = false
    const val AI_DISABLE_STICKY_HEADERS = false
    const val SC_DISABLE_STICKY_HEADERS = false
    
    // Roster Format
    const val USE_EXPERIMENTAL_JSON_ROSTER_FORMAT = false
    
    // Research
    const val RESEARCH_FILTERS = "{}"

    // Anonymous data. Opt-out: sharing anonymous data is on by default.
    const val SHARE_ANONYMOUS_DATA = true
}
