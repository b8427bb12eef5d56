package com.selvivia.forcescore.rosterimport

/**
 * The roster-export formats [RosterExportFormatDetector] can tell apart by their line shapes.
 */
enum class RosterExportFormat {
    /** 40k app export: a bare `Name (N Points)` header. */
    GW_APP,
    /** NR GW-style export: `+++` banner with ALL-CAPS section dividers. */
    NEWRECRUIT_GW_STYLE,
    /** ListForge short export: `Name - ... (N Points)` header with `Name: ... (N pts)` unit lines. */
    LISTFORGE_SHORT,

    /** NR tournament export: `+++` banner without ALL-CAPS section dividers. */
    NEWRECRUIT_TOURNAMENT,
    /** NR markdown export: `#`/`##` headings. */
    NEWRECRUIT_NR,
    /** NR simple bracketed export: `Roster - Faction - [N pts]` header. */
    NEWRECRUIT_SIMPLE,
    /** NR short style: `2x Unit(36pts)` per-unit lines. */
    NEWRECRUIT_SHORT,
    /** ListForge simple export: `Name - ... (N Points)` header with plain `Unit (N pts)` lines. */
    LISTFORGE_SIMPLE,
    /** ListForge detailed export: `•`/`◦` bullet lines. */
    LISTFORGE_DETAILED,
    /** ListForge WTC export: `+++` banner with `List Name:`, `Factions Used:` or `Detachment(s):` fields. */
    LISTFORGE_WTC,
    /** NewRecruit AoS4 export: `Name (N points) - ...` header. */
    NEWRECRUIT_AOS4,
    /** 40k app export of an AoS army: `Name N / N pts` header and a dash rule. */
    GW_AOS_APP,

    /**
     * Returned for blank text and when no check matches, including a dashed `(N Points)` header
     * whose body has no recognised unit line and whose header lacks the four-part compact form.
     */
    UNKNOWN,
}
