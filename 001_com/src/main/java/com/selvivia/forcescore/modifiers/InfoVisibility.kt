package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.InfoGroupVO
import com.selvivia.bsparse.vo.InfoLinkVO
import com.selvivia.bsparse.vo.ModifierGroupVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources

object InfoVisibility {

    /** A rule, the catalogue rule it resolves from, the info link that brought it in, if any, and its enclosing info groups. */
    data class SourcedRule(
        val rule: RuleVO,
        val catalogueRule: RuleVO = rule,
        val link: InfoLinkVO? = null,
        /** Enclosing info groups; any hidden one hides the rule. */
        val containers: List<Container> = emptyList(),
    )

    data class Container(
        val group: InfoGroupVO,
        val link: InfoLinkVO? = null,
    )

    fun isHidden(sourced: SourcedRule, context: Any, evaluator: ModifierEvaluator = ModifierEvaluator()): Boolean {
        /**
         * Any hidden container hides the rule whatever the rule's own modifiers say. Remaining
         * containers and the rule itself are not evaluated.
         */
        if (sourced.containers.any { isContainerHidden(it, context, evaluator) }) return true
        return isRuleHidden(sourced.catalogueRule, sourced.link, context, evaluator)
    }

    data class SourcedProfile(
        val profile: ProfileVO,
        val link: InfoLinkVO? = null,
        /** Enclosing info groups; any hidden one hides the profile. */
        val containers: List<Container> = emptyList(),
    )

    fun isHidden(sourced: SourcedProfile, context: Any, evaluator: ModifierEvaluator = ModifierEvaluator()): Boolean {
        if (sourced.containers.any { isContainerHidden(it, context, evaluator) }) return true
        return isProfileHidden(sourced.profile, sourced.link, context, evaluator)
    }

    /**
     * Resolves the name of [sourced]'s catalogue rule under every currently-active
     * field="name" modifier: those on the rule, then those on its link, then those in
     * the link's applicable modifier groups -- the name analog of [applyLinkModifiers].
     * Visibility is ignored. If the name is unchanged, returns the source rule itself;
     * otherwise a new rule with the source's id and description and the resolved name.
     */
    fun resolvedRule(sourced: SourcedRule, context: Any, evaluator: ModifierEvaluator = ModifierEvaluator()): RuleVO {
        val source = sourced.catalogueRule
        val link = sourced.link
        var name = source.name
        // The order is rule, then link, then link groups, so a later "set" replaces earlier
        // renames. A group's condition is checked only if the group contains renames.
        val candidates = (source.modifiers ?: emptyList()).filter { it.isRename() } +
            (link?.modifiers ?: emptyList()).filter { it.isRename() } +
            (link?.modifierGroups ?: emptyList()).flatMap { group ->
                (group.modifiers ?: emptyList()).filter { it.isRename() }
                    .takeIf { it.isNotEmpty() && evaluator.shouldApplyModifierGroup(group, context) }
                    ?: emptyList()
            }
        for (modifier in candidates) {
            if (!evaluator.shouldApplyModifier(modifier, context)) continue
            // The separator here is always a single space, and join and skipIfPresent are ignored,
            // unlike combine.
            name = when (modifier.type) {
                "append" -> "$name ${modifier.value}"
                "prepend" -> "${modifier.value} $name"
                "set" -> modifier.value
                else -> name
            }
        }
        // A rename chain that ends on the original name also returns the source instance.
        if (name == source.name) return source
        // Only id, name and description are copied. The new rule has none of the source's
        // modifiers or hidden flag.
        return RuleVO().apply {
            id = source.id
            this.name = name
            description = source.description
        }
    }

    /**
     * Applies the link's active modifiers (its own, then those of its applicable groups) to
     * [profile] in place: name modifiers change the profile name, the others the characteristic
     * whose type id matches the modifier's field. Hidden and scoped modifiers are skipped.
     */
    fun applyLinkModifiers(profile: ProfileVO, link: InfoLinkVO?, context: Any, evaluator: ModifierEvaluator = ModifierEvaluator()): ProfileVO {
        // Without a link, the profile is returned unmodified.
        if (link == null) return profile
        val flat = link.modifiers ?: emptyList()
        val grouped = (link.modifierGroups ?: emptyList()).flatMap { group ->
            if (evaluator.shouldApplyModifierGroup(group, context)) group.modifiers ?: emptyList() else emptyList()
        }
        for (modifier in flat + grouped) {
            // Scoped modifiers (non-blank affects) target other entries, and hidden is resolved
            // separately by isProfileHidden.
            if (!modifier.affects.isBlank() || modifier.field == "hidden" || !evaluator.shouldApplyModifier(modifier, context)) continue
            if (modifier.field == "name") {
                profile.name = combine(profile.name, modifier)
                continue
            }
            // Only the first characteristic whose typeId equals the field is changed. A field with
            // no match is ignored.
            profile.characteristics?.firstOrNull { it.typeId == modifier.field }?.let { characteristic ->
                characteristic.bakedValue = combine(characteristic.value(), modifier)
            }
        }
        return profile
    }

    /** Applies one text or numeric modifier to [current]. */
    private fun combine(current: String, modifier: ModifierVO): String = when (modifier.type) {
        "append" -> when {
            // A case-insensitive match on skipIfPresent returns the value untouched. Appending
            // "Hover" to "Jetbike (hover)" therefore adds nothing.
            modifier.skipIfPresent.isNotEmpty() && current.contains(modifier.skipIfPresent, ignoreCase = true) -> current
            // An empty value takes the modifier text with no leading separator.
            current.isEmpty() -> modifier.value
            else -> current + modifier.join.ifEmpty { " " } + modifier.value
        }
        "prepend" -> if (current.isEmpty()) modifier.value else modifier.value + modifier.join.ifEmpty { " " } + current
        "set" -> modifier.value
        "increment", "decrement" -> {
            // Trailing '+', '"' and spaces after the number are kept as a suffix.
            val trimmed = current.trimEnd('+', '"', ' ')
            // A non-numeric base or delta leaves the value unchanged. For example, "D6" plus 1
            // stays "D6".
            val number = trimmed.toDoubleOrNull()
            val delta = modifier.value.toDoubleOrNull()
            if (number != null && delta != null) {
                // The suffix is the stripped tail. "6+" incremented by 1 gives trimmed "6", suffix
                // "+", and result "7+". "2.5\"" incremented by 1 gives "3.5\"".
                val suffix = current.substring(trimmed.length)
                // Whole results print without a fraction, so 6.0 + 1.0 gives "7" rather than
                // "7.0".
                val result = if (modifier.type == "increment") number + delta else number - delta
                (if (result % 1.0 == 0.0) result.toInt().toString() else result.toString()) + suffix
            } else {
                current
            }
        }
        else -> current
    }

    /**
     * A non-blank affects means the modifier targets another scope, so it is not a rename of this
     * entry.
     */
    private fun ModifierVO.isRename() = field == "name" && affects.isBlank()

    /** The evaluation context for [self], with its nearest ancestor as the current selection. */
    fun contextFor(
        self: SelectionVO,
        ancestors: List<SelectionVO>,
        force: ForceVO,
        roster: RosterVO,
        resources: RosterEditingResources,
    ): ModifierEvaluator.RosterContext = ModifierEvaluator.RosterContext(
        roster,
        force,
        ancestors.lastOrNull(),
        resources,
        ancestors,
        self,
    )

    /**
     * Rule visibility. Starts from static hidden on the rule or its link, then layers the rule's
     * hidden modifiers, then the link's hidden modifiers and those of its applicable groups.
     */
    fun isRuleHidden(rule: RuleVO, link: InfoLinkVO?, context: Any, evaluator: ModifierEvaluator = ModifierEvaluator()): Boolean =
        isHidden(
            rule.hidden == "true" || link?.hidden == "true",
            listOf(
                Layer(rule.modifiers),
                Layer(link?.modifiers, link?.modifierGroups),
            ),
            context,
            evaluator,
        )

    /**
     * Profile visibility. Starts from static hidden on the profile or its link, then layers the
     * profile's hidden modifiers and groups, then the link's.
     */
    fun isProfileHidden(profile: ProfileVO, link: InfoLinkVO?, context: Any, evaluator: ModifierEvaluator = ModifierEvaluator()): Boolean =
        isHidden(
            profile.hidden == "true" || link?.hidden == "true",
            listOf(
                Layer(profile.modifiers, profile.modifierGroups),
                Layer(link?.modifiers, link?.modifierGroups),
            ),
            context,
            evaluator,
        )

    /** A layer of modifiers to resolve hidden over - the rule's, the entry link's, etc. */
    data class Layer(
        val modifiers: List<ModifierVO>?,
        val modifierGroups: List<ModifierGroupVO>? = null,
    )

    /**
     * The container's info group contributes only its direct modifiers. Modifier groups come only
     * from its link.
     */
    private fun isContainerHidden(container: Container, context: Any, evaluator: ModifierEvaluator): Boolean =
        isHidden(
            container.group.hidden == "true" || container.link?.hidden == "true",
            listOf(
                Layer(container.group.modifiers),
                Layer(container.link?.modifiers, container.link?.modifierGroups),
            ),
            context,
            evaluator,
        )

    /** Only a "set"-type hidden modifier with no affected scope contributes to hidden state. */
    private fun ModifierVO.setsHidden() = field == "hidden" && type == "set" && affects.isBlank()

    /**
     * Starts from [staticHidden] and applies each layer's active hidden modifiers in order,
     * then those of its applicable groups; the last one applied wins.
     */
    fun isHidden(staticHidden: Boolean, layers: List<Layer>, context: Any, evaluator: ModifierEvaluator = ModifierEvaluator()): Boolean {
        // A modifier may override the static flag either way. A later active "set hidden false"
        // reveals an entry that is hidden in the data.
        var result = staticHidden
        for (layer in layers) {
            // Within a layer, plain modifiers apply before grouped ones, and layers apply in list
            // order. The link's layer therefore overrides the rule or profile layer.
            layer.modifiers?.forEach { modifier ->
                if (modifier.setsHidden() && evaluator.shouldApplyModifier(modifier, context)) result = (modifier.value == "true")
            }
            layer.modifierGroups?.forEach { group ->
                val matching = (group.modifiers ?: emptyList()).filter { it.setsHidden() }
                // A group's condition is evaluated only when the group holds at least one
                // hidden-setting modifier. Each matching modifier's own condition is still checked
                // after that.
                if (matching.isNotEmpty() && evaluator.shouldApplyModifierGroup(group, context))
                    matching.forEach { if (evaluator.shouldApplyModifier(it, context)) result = (it.value == "true") }
            }
        }
        return result
    }
}
