/*
 * Sorts faction slices by share, and can first fold them into parent slices for one game's faction
 * families. The style picks a list of groups from the static tables. Each group claims every
 * remaining slice whose name contains any of its keywords, ignoring case. Claimed slices become
 * the children of a new parent slice. Slices no group claims stay top-level beside the parents.
 */
package com.selvivia.forcescore.meta.models

/**
 * Static data defining meta slice groupings for Warhammer 40k and Age of Sigmar.
 * Parent groups aggregate faction sub-buckets for top-level display.
 */
object FactionGrouping {

    /**
     * Keywords are matched as case-insensitive substrings of slice names, not as whole names.
     */
    data class Group(
        val name: String,
        val hexColor: String,
        val keywords: List<String>
    )

    /**
     * List order matters because earlier groups claim slices first. "Imperium - Space Marines"
     * goes to Adeptus Astartes before Imperium's broader "imperium" keyword can match it.
     */
    private val warhammer40k = listOf(
        Group("Adeptus Astartes", "#4166F5", listOf("adeptus astartes", "imperium - space wolves", "imperium - space marines", "imperium - legion of the damned")),
        Group("Aeldari", "#FECC2F", listOf("aeldari")),
        Group("Xenos", "#000000", listOf("orks", "t'au", "votann", "necrons", "tyranids", "genestealer cults")),
        Group("Chaos", "#FF0000", listOf("chaos", "heretic astartes", "monsters and gribblies")),
        Group("Imperium", "#9C7D36", listOf("imperium", "astra militarum", "death korps of krieg", "imperium - imperial guard 9th ed"))
    )

    private val ageOfSigmar = listOf(
        Group("Destruction", "#AFE1AF", listOf("destruction", "gloomspite gitz", "ogor mawtribes", "orruk warclans", "sons of behemat", "kruleboyz", "ironjawz", "bonesplitterz")),
        Group("Chaos", "#C70039", listOf("chaos", "skaven", "blades of khorne", "maggotkin of nurgle", "hedonites of slaanesh", "disciples of tzeentch", "slaves to darkness", "hashut")),
        Group("Order", "#FFC300", listOf("order", "cities of sigmar", "fyreslayers", "stormcast eternals", "daughters of khaine", "idoneth deepkin", "kharadron overlords", "sylvaneth", "seraphon", "lumineth realm-lords")),
        Group("Death", "#A9A9A9", listOf("death", "flesh-eater courts", "nighthaunt", "soulblight gravelords", "ossiarch bonereapers"))
    )

    fun getWarhammer40k(): List<Group> = warhammer40k
    fun getAgeOfSigmar(): List<Group> = ageOfSigmar

    /**
     * NONE yields no groups, which makes apply return a flat list.
     */
    fun groupsFor(style: FactionGroupingStyle): List<Group> = when (style) {
        FactionGroupingStyle.WARHAMMER_40K -> warhammer40k
        FactionGroupingStyle.AGE_OF_SIGMAR -> ageOfSigmar
        FactionGroupingStyle.NONE -> emptyList()
    }

    /**
     * Reorganize raw slices into grouped parent slices.
     * Groups whose keywords match child slice names get aggregated.
     */
    fun apply(slices: List<FactionSlice>, style: FactionGroupingStyle): List<FactionSlice> {
        val groups = groupsFor(style)
        // Without groups the slices are only sorted by share, highest first, and any existing
        // children are left as they are.
        if (groups.isEmpty()) return slices.sortedByDescending { it.share }

        val remaining = slices.toMutableList()
        val parents = mutableListOf<FactionSlice>()

        for (group in groups) {
            val children = remaining.filter { slice ->
                group.keywords.any { keyword ->
                    slice.name.contains(keyword, ignoreCase = true)
                }
            }
            if (children.isEmpty()) continue
            // Removing the claimed slices keeps each slice in at most one parent.
            remaining.removeAll(children)

            val sortedChildren = children.sortedByDescending { it.share }
            // A parent's armies and share are the sums over its children. For example, children
            // with shares 0.2f and 0.1f give a parent share of about 0.3f.
            parents.add(
                FactionSlice(
                    name = group.name,
                    armies = sortedChildren.sumOf { it.armies },
                    share = sortedChildren.fold(0f) { sum, s -> sum + s.share },
                    hexColor = group.hexColor,
                    children = sortedChildren
                )
            )
        }

        // Unmatched slices are ranked together with the parents by share.
        parents.addAll(remaining)
        return parents.sortedByDescending { it.share }
    }
}
