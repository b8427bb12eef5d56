package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources

/**
 * Keeps a unit's persisted root-entry `<categories>` in sync with the keywords
 * granted by `category: add` modifiers — same-entry root modifiers via the
 * [ModifierEvaluator] direct-evaluation path, and force-wide
 * root-entry-targeted modifiers via a force-wide scan from [syncForce].
 *
 * The catalogue's fixed category entryIds ([SelectionEntryVO.categoryLinks])
 * already cover the entry's base category — this adds the *granted* extras.
 *
 * Granted categories are tagged with ids prefixed [GRANTED_ID_PREFIX] so the
 * sync is idempotent and removal-safe: each pass drops stale granted categories
 * and re-adds the current evaluator-granted ones, without touching entries
 * whose ids don't carry this prefix.
 */
object RootEntryCategorySync {

    /** Prefix marking app-granted category entries. */
    const val GRANTED_ID_PREFIX = "__root-entry-granted::"

    /**
     * A force-scoped grant: target entry id -> granted category id.
     */
    private data class Grant(val targetId: String, val categoryId: String)

    /**
     * Syncs every top-level selection of [force] via [sync], then applies every
     * `force`-scoped `category: add` modifier whose affects path ends in
     * `(…).entries.<target-id>` to ANY matching selection in the force, then
     * recurses into the sub-forces. Granted categories are id-prefixed and
     * idempotent, so re-applying each pass is safe.
     */
    fun syncForce(force: ForceVO, resources: RosterEditingResources, roster: RosterVO? = null) {
        /**
         * Per-unit sync runs first because it strips every prefixed category, including force-wide
         * grants from the previous pass; nested selections are stripped the same way, and the
         * force-wide step then re-adds the ones still granted.
         */
        force.selections?.forEach { sync(it, resources, roster, force) }
        force.selections?.forEach { top ->
            allSelections(top).drop(1).forEach { nested ->
                nested.categories?.removeAll { it.id.startsWith(GRANTED_ID_PREFIX) }
            }
        }
        syncForceWideAffectsCategories(force, resources, roster)
        force.forces?.forEach { syncForce(it, resources, roster) }
    }

    private fun syncForceWideAffectsCategories(
        force: ForceVO,
        resources: RosterEditingResources,
        roster: RosterVO?,
    ) {
        val everySelection = (force.selections ?: mutableListOf<SelectionVO>()).flatMap { allSelections(it) }
        val grants = mutableListOf<Grant>()
        for (host in everySelection) {
            // Entry ids may be "::"-joined paths; the last segment is the catalogue entry id.
            val entry = resources.sharedSelectionEntries[host.entryId.substringAfterLast("::")]
                ?: continue
            fun collectFrom(modifiers: List<ModifierVO>?) {
                modifiers?.forEach { m ->
                    if (m.scope != "force" || m.field != "category" || m.type != "add" ||
                        m.value.isEmpty()) return@forEach
                    val parts = m.affects.split(".")
                    val ei = parts.indexOf("entries")
                    // Needs at least one segment after "entries"; the target is the last segment,
                    // so "a.entries.x.y" targets "y" and "a.entries" is skipped.
                    if (ei == -1 || parts.lastIndex <= ei) return@forEach
                    val targetId = parts.last()
                    if (ModifierEvaluator().shouldApplyModifier(
                            m,
                            ModifierEvaluator.RosterContext(
                                roster ?: RosterVO(),
                                force, null, resources, selfSelection = host,
                            ),
                        )
                    ) {
                        grants.add(Grant(targetId = targetId, categoryId = m.value))
                    }
                }
            }
            collectFrom(entry.modifiers)
            entry.modifierGroups?.forEach { g -> collectFrom(g.modifiers) }
        }
        if (grants.isEmpty()) return
        // Append granted categories to ANY selection whose catalogue entry id
        // OR category-wrapper entryId matches a grant's target.
        for (sel in everySelection) {
            // Category wrapper entryIds count as targets too, so a grant aimed at a category id
            // reaches every selection carrying that category.
            val targetIds = setOf(sel.entryId.substringAfterLast("::")) +
                (sel.categories?.mapNotNull { it.entryId.takeIf { id -> id.isNotEmpty() } }
                    ?: emptyList())
            for (grant in grants.filter { it.targetId in targetIds }) {
                // Selections with no categories list are skipped; no list is created for them.
                val cats = sel.categories ?: continue
                // Matching on entryId or id keeps repeated grants from adding duplicates.
                if (cats.any { it.entryId == grant.categoryId || it.id == grant.categoryId }) continue
                // Unknown category ids are dropped here, whereas sync falls back to the raw id as
                // the name.
                val cat = resources.categoryEntries[grant.categoryId] ?: continue
                cats.add(
                    CategoryVO(
                        id = GRANTED_ID_PREFIX + grant.categoryId,
                        name = cat.name,
                        entryId = cat.id,
                        primary = "false",
                    ),
                )
            }
        }
    }

    /**
     * primary-flag map for the unit's catalogue + donor-entrylink category
     * wrappers (a category is primary if either marks it primary).
     */
    private fun catalogueBasePrimary(
        unit: SelectionVO,
        resources: RosterEditingResources,
    ): Map<String, String> {
        val entry = resources.sharedSelectionEntries[unit.entryId.substringAfterLast("::")]
            ?: return emptyMap()
        val segments = unit.entryId.split("::")
        // The second-to-last "::" segment is the donor entry link, used only when it targets this
        // entry. For "linkA::entryB" it is "linkA"; a single-segment id gives index -1, so
        // getOrNull yields null.
        val link = segments.getOrNull(segments.size - 2)
            ?.let { resources.entryLinksById[it] }
            ?.takeIf { it.targetId == entry.id }
        val base = mutableMapOf<String, String>()
        // Any primary value other than "true" becomes "false".
        entry.categoryLinks?.forEach { base[it.targetId] = if (it.primary == "true") "true" else "false" }
        link?.categoryLinks?.forEach { cl ->
            // OR across base + donor: a donor never DEMOTES a base primary.
            val previous = base[cl.targetId]
            base[cl.targetId] = if (previous == "true" || cl.primary == "true") "true" else "false"
        }
        return base
    }

    /**
     * Reconciles [unit]'s `<categories>` in place. Returns true iff the list
     * actually changed.
     *
     * Order of operations per pass: snapshot current state → strip stale
     * granted entries (keeping every other category untouched) → ask the
     * evaluator for the current effective category set → append grants that
     * aren't already present → apply the resolved primary category, if any.
     * Because grants are removed first, a deselected modifier's keyword always
     * disappears on the next pass.
     */
    fun sync(
        unit: SelectionVO,
        resources: RosterEditingResources,
        roster: RosterVO? = null,
        force: ForceVO? = null,
    ): Boolean {
        val cats = unit.categories ?: return false
        // Only entryId and primary, in list order, decide whether the list changed; a change in
        // name or id alone is not reported.
        val before = cats.map { it.entryId to it.primary }

        // "Pristine base" = the unit's own category wrappers, MINUS prior
        // app-granted overlays. Granted categories are re-derived every pass,
        // so the primary flags below are overwritten from the catalogue's base
        // each time — otherwise a category granted primary would stay primary
        // even after its grant toggles off.
        val own = cats.filterNot { it.id.startsWith(GRANTED_ID_PREFIX) }
        // The list is refilled in place, so unit.categories keeps the same list object.
        cats.clear()
        cats.addAll(own)
        // Restore the catalogue + donor-entrylink primary flags on the
        // remaining categories.
        val basePrimary = catalogueBasePrimary(unit, resources)
        // Categories absent from the base map keep whatever primary flag they had.
        cats.forEach { cat -> basePrimary[cat.entryId]?.let { cat.primary = it } }

        val effective = try {
            ModifierEvaluator().resolveRootEntryCategories(unit, resources, roster, force)
        } catch (e: Throwable) {
            ForcesLog.d("[RootEntryCategorySync] resolve failed for '${unit.name}': ${e.message}")
            // On failure the stale grants stay stripped and the base flags stay restored, so the
            // result still reports that change.
            return before != cats.map { it.entryId to it.primary }
        }

        // Empty entryIds are left out so they can never block a grant.
        val ownIds = own.mapNotNull { it.entryId.takeIf { id -> id.isNotEmpty() } }.toSet()
        val granted = effective
            .filter { it.isNotEmpty() && it !in ownIds }
            .map { categoryId ->
                val name = resources.categoryEntries[categoryId]?.name ?: categoryId
                CategoryVO(
                    id = GRANTED_ID_PREFIX + categoryId,
                    name = name,
                    entryId = categoryId,
                    primary = "false",
                )
            }
        cats.addAll(granted)

        // A resolved primary category (from a `category: set` modifier) becomes
        // the unit's single primary: materialize it if missing, then mark it
        // primary and every other category non-primary.
        val setCategory = try {
            ModifierEvaluator().resolveRootEntryPrimaryCategory(unit, resources, roster, force)
        } catch (e: Throwable) {
            ForcesLog.d("[RootEntryCategorySync] primary-resolve failed for '${unit.name}': ${e.message}")
            // A failed primary lookup leaves the appended grants in place and skips only the
            // primary override.
            null
        }
        if (setCategory != null) {
            // The resolved category OVERRIDES the catalogue base primary
            // restored above.
            if (cats.none { it.entryId == setCategory || it.id == setCategory }) {
                // If the resolved category is neither present nor in categoryEntries, nothing is
                // added, and the loop below leaves no category primary at all.
                resources.categoryEntries[setCategory]?.let { cat ->
                    cats.add(
                        CategoryVO(
                            id = GRANTED_ID_PREFIX + setCategory,
                            name = cat.name,
                            entryId = cat.id,
                            primary = "false",
                        ),
                    )
                }
            }
            // Exactly one primary — the resolved set category.
            cats.forEach { cat ->
                cat.primary = if (cat.entryId == setCategory || cat.id == setCategory) "true" else "false"
            }
        }

        val after = cats.map { it.entryId to it.primary }
        val changed = before != after
        if (changed) ForcesLog.d(
            "[RootEntryCategorySync] '${unit.name}' granted categories: ${granted.map { it.name }}",
        )
        return changed
    }

    /**
     * Pre-order list that includes sel itself.
     */
    private fun allSelections(sel: SelectionVO): List<SelectionVO> =
        listOf(sel) + (sel.selections ?: mutableListOf()).flatMap { allSelections(it) }
}
