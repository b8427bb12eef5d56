package com.selvivia.forcescore.viewmodels

/**
 * The inline notes describe intent only; nothing in this type enforces them.
 */
enum class SelectionOptionType {
    DIRECT_ENTRY,       // Direct SelectionEntry
    ENTRY_LINK,         // Link to SharedSelectionEntry
    GROUP_OPTION,       // Option within a mandatory group
    MANDATORY,          // Required structural entry
    OPTIONAL,            // User-selectable entry
    WEAPON_GROUP,        // Weapon group within group option
    CHILD_SELECTION      // Child selection
}
