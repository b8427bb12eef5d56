package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.InfoLinkVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.forcescore.helpers.RosterEditingResources

/**
 * Resolve the rules attached to a SelectionEntry.
 *
 * Rules come from two paths:
 *
 *  1. Inline `<rule>` children of `<selectionEntry>`. The bsparse
 *     SelectionEntryVO carries these in its `rules` field.
 *  2. `<infoLink type="rule" targetId="..."/>` children of
 *     `<selectionEntry>` that resolve to shared rules. The bsparse
 *     SelectionEntryVO carries these in its `infoLinks` list.
 *
 * This helper unifies both paths. Returns null when the entry is null or
 * no rules are found.
 */
internal fun resolvedRulesFor(
    entry: SelectionEntryVO?,
    resources: RosterEditingResources
): List<RuleVO>? {
    if (entry == null) return null

    // Inline rules
    val inlineRules = entry.rules?.toList() ?: emptyList()

    // Rules referenced through infoLinks
    val fromInfoLinks = entry.infoLinks
        ?.filterIsInstance<InfoLinkVO>()
        ?.filter { it.type == "rule" }
        ?.mapNotNull { link -> resources.sharedRules[link.targetId] }
        ?: emptyList()

    // Deduplicate by id, falling back to name.
    val seen = HashSet<String>()
    val merged = ArrayList<RuleVO>()
    // Inline rules come first, so on a duplicate key the inline rule is kept and the shared one
    // dropped.
    for (r in inlineRules + fromInfoLinks) {
        // Rules with an empty id are keyed by name, so two such rules with the same name collapse
        // to one.
        val key = r.id.ifEmpty { r.name }
        if (seen.add(key)) merged.add(r)
    }

    // An empty result becomes null, so callers never receive an empty list.
    return if (merged.isNotEmpty()) merged else null
}
