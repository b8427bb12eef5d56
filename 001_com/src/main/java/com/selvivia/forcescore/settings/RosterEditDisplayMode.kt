package com.selvivia.forcescore.settings

/**
 * Display mode for the roster edit screens. Regular and Compact are the two
 * list-density modes; Columns presents the categories side by side.
 */
enum class RosterEditDisplayMode(val displayName: String) {
    Regular("Regular"),
    Compact("Compact"),
    Columns("Columns");

    fun isCompact(): Boolean = this == Compact

    fun isColumns(): Boolean = this == Columns

    /** The other density mode — the Compact/Regular toggle. Columns isn't on that cycle. */
    fun toggled(): RosterEditDisplayMode = if (this == Regular) Compact else Regular

    companion object {
        /**
         * Compares against the constant name; null or unrecognised values give Regular, the same
         * as SettingsDefaults.ROSTER_EDIT_DISPLAY_MODE.
         */
        fun fromStored(value: String?): RosterEditDisplayMode =
            entries.firstOrNull { it.name == value } ?: Regular
    }
}
