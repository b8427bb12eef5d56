/*
 * Enumerates the meta section's tabs, each constant carrying the title string shown for it.
 */
package com.selvivia.forcescore.meta.viewmodels

enum class MetaTab(val title: String) {
    OVERVIEW("Overview"),
    FACTIONS("Factions"),
    REPORT("Meta Report"),
    SYNERGIES("Synergies"),
    GRAPH("Unit Graph"),
    TIMELINE("Timeline"),
    TOURNAMENTS("Competitive"),
    WORLD_MAP("World Map")
}
