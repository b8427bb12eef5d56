package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.ModifierGroupVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import kotlin.jvm.internal.Ref

class ModifierEvaluator {

    // Visitors

    /**
     * Walks [sel]'s subtree and invokes [block] for every modifier (entry-level or
     * group-wrapped) reachable via the shared selection entries. Pure visitor.
     */
    private fun visitSelfAndDescendantEntryModifiers(
        resources: RosterEditingResources,
        block: (host: SelectionVO, modifier: ModifierVO, ownerGroup: ModifierGroupVO?) -> Unit,
        sel: SelectionVO,
    ) {
        // Entry ids may carry "::"-separated prefixes, and only the last segment keys the shared
        // entries. An id without "::" is used whole. An unknown entry contributes no modifiers,
        // but its children are still walked.
        resources.sharedSelectionEntries[sel.entryId.substringAfterLast("::")]?.let { entry ->
            entry.modifiers?.forEach { mod -> block(sel, mod, null) }
            entry.modifierGroups?.forEach { group ->
                group.modifiers?.forEach { mod -> block(sel, mod, group) }
            }
        }
        // Pre-order and depth-first: a selection's entry modifiers, then its group modifiers, then
        // each child subtree in list order. Callers whose last write wins depend on this order.
        sel.selections?.forEach { child ->
            visitSelfAndDescendantEntryModifiers(resources, block, child)
        }
    }

    /**
     * Walks [sel]'s subtree and invokes [block] for every descendant modifier (entry-level or
     * group-wrapped). Each entry modifier is paired with the nearest `type == "upgrade"`
     * ancestor context ([upgradeAncestor]); may be null.
     */
    private fun visitDescendantEntryModifiersWithUpgradeAncestor(
        resources: RosterEditingResources,
        block: (host: SelectionVO, modifier: ModifierVO, upgradeAncestor: SelectionVO?) -> Unit,
        sel: SelectionVO,
        upgradeAncestor: SelectionVO?,
    ) {
        resources.sharedSelectionEntries[sel.entryId.substringAfterLast("::")]?.let { entry ->
            entry.modifiers?.forEach { mod -> block(sel, mod, upgradeAncestor) }
            entry.modifierGroups?.forEach { group ->
                group.modifiers?.forEach { mod -> block(sel, mod, upgradeAncestor) }
            }
        }
        // This is computed after the block calls, so an upgrade selection's own modifiers are
        // paired with the upgrade above it, not with itself. Only its descendants see it.
        val nextAncestor = if (sel.type == "upgrade") sel else upgradeAncestor
        sel.selections?.forEach { child ->
            visitDescendantEntryModifiersWithUpgradeAncestor(resources, block, child, nextAncestor)
        }
    }

    /**
     * Walks [sel]'s subtree and invokes [block] for every descendant modifier (entry-level or
     * group-wrapped). Each entry modifier is paired with the nearest `type == "model"`
     * ancestor context ([modelAncestor]); may be null when no such ancestor exists.
     * Pure visitor — the caller decides whether to filter on a resolved context.
     */
    private fun visitDescendantEntryModifiersWithModelAncestor(
        resources: RosterEditingResources,
        block: (host: SelectionVO, modifier: ModifierVO, modelAncestor: SelectionVO?) -> Unit,
        sel: SelectionVO,
        modelAncestor: SelectionVO?,
    ) {
        resources.sharedSelectionEntries[sel.entryId.substringAfterLast("::")]?.let { entry ->
            entry.modifiers?.forEach { mod -> block(sel, mod, modelAncestor) }
            entry.modifierGroups?.forEach { group ->
                group.modifiers?.forEach { mod -> block(sel, mod, modelAncestor) }
            }
        }
        // Set after visiting, so a model's own modifiers get the enclosing model (or the caller's
        // value at the root). Handlers that compare against the root rely on this.
        val nextAncestor = if (sel.type == "model") sel else modelAncestor
        sel.selections?.forEach { child ->
            visitDescendantEntryModifiersWithModelAncestor(resources, block, child, nextAncestor)
        }
    }

    /**
     * Like [visitDescendantEntryModifiersWithModelAncestor] but pairs each entry modifier with
     * the nearest `type == "model"` or `type == "unit"` ancestor.
     */
    private fun visitDescendantEntryModifiersWithModelOrUnitAncestor(
        resources: RosterEditingResources,
        block: (host: SelectionVO, modifier: ModifierVO, modelOrUnitAncestor: SelectionVO?) -> Unit,
        sel: SelectionVO,
        ancestor: SelectionVO?,
    ) {
        resources.sharedSelectionEntries[sel.entryId.substringAfterLast("::")]?.let { entry ->
            entry.modifiers?.forEach { mod -> block(sel, mod, ancestor) }
            entry.modifierGroups?.forEach { group ->
                group.modifiers?.forEach { mod -> block(sel, mod, ancestor) }
            }
        }
        // A "model" or "unit" selection becomes the ancestor only for its descendants, never for
        // its own modifiers.
        val nextAncestor = if (sel.type == "model" || sel.type == "unit") sel else ancestor
        sel.selections?.forEach { child ->
            visitDescendantEntryModifiersWithModelOrUnitAncestor(resources, block, child, nextAncestor)
        }
    }

    /**
     * Like [visitDescendantEntryModifiersWithModelAncestor] but pairs each descendant modifier
     * with the **nearest ancestor selection** in the tree (regardless of type).
     */
    private fun visitDescendantEntryModifiersWithParent(
        resources: RosterEditingResources,
        block: (host: SelectionVO, modifier: ModifierVO, parent: SelectionVO?) -> Unit,
        sel: SelectionVO,
        parent: SelectionVO?,
    ) {
        resources.sharedSelectionEntries[sel.entryId.substringAfterLast("::")]?.let { entry ->
            entry.modifiers?.forEach { mod -> block(sel, mod, parent) }
            entry.modifierGroups?.forEach { group ->
                group.modifiers?.forEach { mod -> block(sel, mod, parent) }
            }
        }
        // Children always get this selection as parent. The root's own modifiers get whatever the
        // caller passed.
        sel.selections?.forEach { child ->
            visitDescendantEntryModifiersWithParent(resources, block, child, sel)
        }
    }

    /** Invokes [block] for every modifier on every entry in [sel]'s subtree. */
    private fun visitForceTreeEntryModifiers(
        resources: RosterEditingResources,
        block: (host: SelectionVO, modifier: ModifierVO) -> Unit,
        sel: SelectionVO,
    ) {
        resources.sharedSelectionEntries[sel.entryId.substringAfterLast("::")]?.let { entry ->
            entry.modifiers?.forEach { mod -> block(sel, mod) }
            entry.modifierGroups?.forEach { group ->
                group.modifiers?.forEach { mod -> block(sel, mod) }
            }
        }
        sel.selections?.forEach { child ->
            visitForceTreeEntryModifiers(resources, block, child)
        }
    }

    // Per-phase effect handlers — resolveRootEntryCategories phase

    private fun ModifierEvaluator.resolveRootEntryCategoriesForRootEntry(
        context: RosterContext,
        effective: LinkedHashSet<String>,
        vo: SelectionVO,
        modifier: ModifierVO,
    ) {
        if (modifier.scope != "root-entry") return
        if (modifier.field != "category") return
        if (modifier.affects.isNotBlank()) return
        if (!shouldApplyModifier(modifier, context)) return
        // The set is mutated in visit order, so a later "remove" undoes an earlier "add".
        // Re-adding a removed value moves it to the end of the iteration order. Other types and
        // empty values change nothing.
        when (modifier.type) {
            "add" -> if (modifier.value.isNotEmpty()) effective.add(modifier.value)
            "remove" -> if (modifier.value.isNotEmpty()) effective.remove(modifier.value)
        }
    }

    private fun resolveRootEntryCategoriesForSelf(
        rootSelection: SelectionVO,
        evaluator: ModifierEvaluator,
        selfContext: RosterContext,
        effective: LinkedHashSet<String>,
        host: SelectionVO,
        modifier: ModifierVO,
        group: ModifierGroupVO?,
    ) {
        // Identity check: only modifiers on the root selection object itself count, not an equal
        // copy elsewhere in the tree.
        if (host !== rootSelection) return
        // A blank scope is treated the same as "self".
        if (modifier.scope.isNotBlank() && modifier.scope != "self") return
        if (modifier.field != "category" || modifier.affects.isNotBlank()) return
        // Unlike the root-entry and model handlers, this path only adds and never removes.
        if (modifier.type != "add" || modifier.value.isEmpty()) return
        // A group-wrapped modifier needs both the group's condition and its own to pass. Ungrouped
        // modifiers skip the group check.
        if (group != null && !evaluator.shouldApplyModifierGroup(group, selfContext)) return
        if (!evaluator.shouldApplyModifier(modifier, selfContext)) return
        effective.add(modifier.value)
    }

    private fun resolveRootEntryCategoriesForModel(
        rootSelection: SelectionVO,
        evaluator: ModifierEvaluator,
        context: RosterContext,
        effective: LinkedHashSet<String>,
        vo: SelectionVO,
        modifier: ModifierVO,
        modelAncestor: SelectionVO?,
    ) {
        // Applies only when the root is the nearest "model" ancestor of the host. Modifiers under
        // a nested model, or with no model ancestor, are skipped.
        if (modelAncestor !== rootSelection) return
        if (modifier.scope != "model") return
        if (modifier.field != "category" || modifier.affects.isNotBlank()) return
        if (!evaluator.shouldApplyModifier(modifier, context)) return
        when (modifier.type) {
            "add" -> if (modifier.value.isNotEmpty()) effective.add(modifier.value)
            "remove" -> if (modifier.value.isNotEmpty()) effective.remove(modifier.value)
        }
    }

    // Per-phase effect handlers — resolveRootEntryPrimaryCategory phase

    private fun ModifierEvaluator.resolveRootEntryPrimaryCategoryForRootEntry(
        context: RosterContext,
        winner: Ref.ObjectRef<String?>,
        vo: SelectionVO,
        modifier: ModifierVO,
    ) {
        if (modifier.scope != "root-entry") return
        if (modifier.field != "category" || modifier.type != "set-primary") return
        if (modifier.affects.isNotBlank()) return
        if (modifier.value.isEmpty()) return
        if (!shouldApplyModifier(modifier, context)) return
        // Every passing modifier overwrites the winner, so the last one in visit order decides the
        // primary category. The ObjectRef lets the lambda write through to the caller.
        winner.element = modifier.value
    }

    private fun resolveRootEntryPrimaryCategoryForSelf(
        rootSelection: SelectionVO,
        evaluator: ModifierEvaluator,
        selfContext: RosterContext,
        winner: Ref.ObjectRef<String?>,
        host: SelectionVO,
        modifier: ModifierVO,
        group: ModifierGroupVO?,
    ) {
        if (host !== rootSelection) return
        if (modifier.scope.isNotBlank() && modifier.scope != "self") return
        if (modifier.field != "category" || modifier.type != "set-primary") return
        if (modifier.affects.isNotBlank()) return
        if (modifier.value.isEmpty()) return
        if (group != null && !evaluator.shouldApplyModifierGroup(group, selfContext)) return
        if (!evaluator.shouldApplyModifier(modifier, selfContext)) return
        // Last write wins here too. A later passing "set-primary" replaces any earlier one.
        winner.element = modifier.value
    }

    private fun resolveRootEntryPrimaryCategoryForModel(
        rootSelection: SelectionVO,
        evaluator: ModifierEvaluator,
        context: RosterContext,
        winner: Ref.ObjectRef<String?>,
        vo: SelectionVO,
        modifier: ModifierVO,
        modelAncestor: SelectionVO?,
    ) {
        if (modelAncestor !== rootSelection) return
        if (modifier.scope != "model") return
        if (modifier.field != "category" || modifier.type != "set-primary") return
        if (modifier.affects.isNotBlank()) return
        if (modifier.value.isEmpty()) return
        if (!evaluator.shouldApplyModifier(modifier, context)) return
        // Last write wins. With the pre-order walk, a deeper descendant's modifier replaces an
        // ancestor's.
        winner.element = modifier.value
    }

}
