package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.InfoGroupVO
import com.selvivia.bsparse.vo.InfoLinkVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.forcescore.modifiers.InfoVisibility

// Gathers the profile and rule sources of a selection entry, following shared info links and
// info groups.
object SelectionConstructor {

    /** Every profile of an entry, each with the [InfoGroupVO] path that leads to it. */
    private fun gatherProfileSources(
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface,
    ): List<InfoVisibility.SourcedProfile> {
        // Output order: the entry's own profiles, then linked shared profiles, then shared-group
        // profiles, then those from the entry's own groups.
        val out = mutableListOf<InfoVisibility.SourcedProfile>()

        // Profiles defined directly on the entry.
        entry.profiles?.filterIsInstance<ProfileVO>()?.forEach {
            out += InfoVisibility.SourcedProfile(it)
        }

        // Info links on the entry itself pull in shared profiles first...
        entry.infoLinks?.filterIsInstance<InfoLinkVO>()?.forEach { infoLink ->
            if (infoLink.type == "profile") {
                resources.sharedProfiles[infoLink.targetId]?.let {
                    out += InfoVisibility.SourcedProfile(it, infoLink = infoLink)
                }
            }
        }

        // ...and then the profiles of the shared info groups they reach.
        entry.infoLinks?.filterIsInstance<InfoLinkVO>()?.filter { it.type == "infoGroup" }?.forEach { infoLink ->
            out += profilesOfSharedInfoGroup(
                infoLink.targetId, infoLink, emptyList(), resources, mutableSetOf(),
            )
        }

        // The entry's own groups start the path as a container with no link.
        entry.infoGroups?.forEach { infoGroup ->
            val path = listOf(InfoVisibility.Container(infoGroup))

            // Profiles defined directly on the group.
            infoGroup.profiles?.forEach {
                out += InfoVisibility.SourcedProfile(it, containers = path)
            }

            infoGroup.infoLinks?.forEach { infoLink ->
                when (infoLink.type) {
                    // A profile link reached through a group keeps the group as its container.
                    "profile" -> resources.sharedProfiles[infoLink.targetId]?.let {
                        out += InfoVisibility.SourcedProfile(it, infoLink = infoLink, containers = path)
                    }
                    "infoGroup" -> out += profilesOfSharedInfoGroup(
                        infoLink.targetId, infoLink, path, resources, mutableSetOf(),
                    )
                }
            }
        }

        return out
    }

    /**
     * All of the profiles reachable from a (possibly nested) shared info group, keeping track of
     * every group traversed to get there. Groups already in [visited] are skipped.
     */
    private fun profilesOfSharedInfoGroup(
        id: String,
        viaLink: InfoLinkVO,
        enclosing: List<InfoVisibility.Container>,
        resources: RosterEditingResourcesInterface,
        visited: MutableSet<String>,
    ): List<InfoVisibility.SourcedProfile> {
        // add() returns false for an id already seen, so a group that links back to itself or an
        // ancestor ends the recursion. The set is shared down one chain only: each top-level link
        // starts a fresh set, so one group reached by two links is listed twice.
        if (!visited.add(id)) return emptyList()
        // A link to an unknown group adds nothing, but its id stays marked as visited for the rest
        // of this chain.
        val group = resources.sharedInfoGroups[id] ?: return emptyList()
        // The path holds the enclosing groups first, then this group with the link that reached
        // it. For example, entry group G links shared group A, which links shared group B; a
        // profile in B gets containers [G, A, B].
        val path = enclosing + InfoVisibility.Container(group, viaLink)
        val out = mutableListOf<InfoVisibility.SourcedProfile>()

        group.profiles?.forEach {
            out += InfoVisibility.SourcedProfile(it, containers = path)
        }
        group.infoLinks?.forEach { link ->
            when (link.type) {
                "profile" -> resources.sharedProfiles[link.targetId]?.let {
                    out += InfoVisibility.SourcedProfile(it, infoLink = link, containers = path)
                }
                "infoGroup" -> out += profilesOfSharedInfoGroup(
                    link.targetId, link, path, resources, visited,
                )
            }
        }
        return out
    }

    /**
     * All of the rules reachable from a (possibly nested) shared info group, keeping track of every
     * group traversed to get there. Groups already in [visited] are skipped.
     */
    private fun rulesOfSharedInfoGroup(
        id: String,
        viaLink: InfoLinkVO,
        enclosing: List<InfoVisibility.Container>,
        resources: RosterEditingResourcesInterface,
        visited: MutableSet<String>,
    ): List<InfoVisibility.SourcedRule> {
        // Same cycle guard as for profiles. Each top-level link uses its own set, so duplicates
        // across links are possible.
        if (!visited.add(id)) return emptyList()
        val group = resources.sharedInfoGroups[id] ?: return emptyList()
        val path = enclosing + InfoVisibility.Container(group, viaLink)
        val out = mutableListOf<InfoVisibility.SourcedRule>()

        group.rules?.forEach {
            out += InfoVisibility.SourcedRule(it, containers = path)
        }
        group.infoLinks?.forEach { link ->
            when (link.type) {
                "rule" -> resources.sharedRules[link.targetId]?.let {
                    out += linkedRule(it, link, path)
                }
                "infoGroup" -> out += rulesOfSharedInfoGroup(
                    link.targetId, link, path, resources, visited,
                )
            }
        }
        return out
    }

    /**
     * Builds a rule to display from a link to a shared rule, honoring any unconditional name
     * modifiers carried by the link ("append"/"set" on "name").
     */
    private fun linkedRule(
        sharedRule: RuleVO,
        infoLink: InfoLinkVO,
        containers: List<InfoVisibility.Container> = emptyList(),
    ): InfoVisibility.SourcedRule {
        // Only modifiers with no conditions are applied here; conditional name modifiers and other
        // fields are left out.
        val nameModifiers = infoLink.modifiers?.filter {
            it.field == "name" && it.conditions.isNullOrEmpty()
        }
        // With nothing to apply, the shared rule is passed as both the shown rule and its source,
        // with no copy made.
        if (nameModifiers.isNullOrEmpty()) {
            return InfoVisibility.SourcedRule(sharedRule, sharedRule, infoLink, containers)
        }

        // Works on a copy so the shared rule, which other links may also reach, keeps its own
        // name. Only id, name and description are carried over.
        val rule = RuleVO().apply {
            id = sharedRule.id
            name = sharedRule.name
            description = sharedRule.description
        }
        // Modifiers apply in list order, so a later "set" discards earlier appends. For example,
        // name "Foo" with append "X" then set "Bar" ends as "Bar". Other modifier types are
        // ignored.
        nameModifiers.forEach { modifier ->
            when (modifier.type) {
                "append" -> rule.name = "${rule.name} ${modifier.value}"
                "set" -> rule.name = modifier.value
            }
        }
        return InfoVisibility.SourcedRule(rule, sharedRule, infoLink, containers)
    }

    /** Every rule of an entry, each with the [InfoGroupVO] path that leads to it. */
    private fun gatherRuleSources(
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface,
    ): List<InfoVisibility.SourcedRule> {
        // Same ordering as for profiles: own rules, linked rules, shared groups, then the entry's
        // groups.
        val out = mutableListOf<InfoVisibility.SourcedRule>()

        // Rules defined directly on the entry.
        entry.rules?.filterIsInstance<RuleVO>()?.forEach {
            out += InfoVisibility.SourcedRule(it)
        }

        // Info links on the entry itself pull in shared rules first...
        entry.infoLinks?.filterIsInstance<InfoLinkVO>()?.forEach { infoLink ->
            if (infoLink.type == "rule") {
                // Rules linked straight from the entry get no containers.
                resources.sharedRules[infoLink.targetId]?.let { out += linkedRule(it, infoLink) }
            }
        }

        // ...and then the rules of the shared info groups they reach.
        entry.infoLinks?.filterIsInstance<InfoLinkVO>()?.filter { it.type == "infoGroup" }?.forEach { infoLink ->
            out += rulesOfSharedInfoGroup(
                infoLink.targetId, infoLink, emptyList(), resources, mutableSetOf(),
            )
        }

        entry.infoGroups?.forEach { infoGroup ->
            val path = listOf(InfoVisibility.Container(infoGroup))

            // Rules defined directly on the group.
            infoGroup.rules?.forEach {
                out += InfoVisibility.SourcedRule(it, containers = path)
            }

            infoGroup.infoLinks?.forEach { infoLink ->
                when (infoLink.type) {
                    "infoGroup" -> out += rulesOfSharedInfoGroup(
                        infoLink.targetId, infoLink, path, resources, mutableSetOf(),
                    )
                    // A rule link reached through a group keeps the group as its container.
                    "rule" -> resources.sharedRules[infoLink.targetId]?.let {
                        out += linkedRule(it, infoLink, path)
                    }
                }
            }
        }

        return out
    }
}
