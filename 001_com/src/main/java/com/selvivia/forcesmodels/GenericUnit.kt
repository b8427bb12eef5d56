package com.selvivia.forcesmodels

import com.selvivia.bsparse.BSParseK
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.export.ExportGranularity
import com.selvivia.forcescore.export.RosterTextExporter

/**
 * Abstract base for all game-system-specific unit wrappers and the shared stat/rule/cost logic they expose.
 */
abstract class GenericUnit {
    abstract val id: String
    abstract val name: String
    abstract val count: String?
    abstract val customName: String?
    abstract val type: UnitType
    abstract val primaryCost: String
    abstract val secondaryCost: String?
    abstract var abilities: List<AbilityInterface>
    abstract var allAbilities: List<AbilityInterface>
    abstract var rules: MutableList<RuleInterface>
    abstract val isChief: Boolean
    abstract val isTerrain: Boolean
    abstract val isEndlessSpell: Boolean
    abstract val isIncarnate: Boolean
    abstract val keywords: List<String>
    abstract val keywordGroups: Map<String, List<String>>
    abstract var children: List<GenericUnit>
    abstract var gameSystem: GameSystem
    abstract val selection: SelectionVO

    /**
     * These defaults apply to any game system whose subclass does not override them.
     */
    open fun aiModelCount(): Int? = null
    open fun aiStatLine(): String? = null
    open fun aiAttachment(): String? = null
    open fun aiCoreAbilities(): List<String> = emptyList()
    open fun aiTransportCapacity(): Int? = null
    abstract fun pinnedAbilities(): List<String>
    abstract fun battlefieldRoles(): List<String>

    abstract fun group(): String
    abstract fun hasTrait(): Boolean
    abstract fun hasMountTrait(): Boolean
    abstract fun hasRelic(): Boolean

    /** Custom notes with the emoji tag prefix stripped. */
    fun customNotes(): String? = EmojiTags.stripTag(selection.customNotes)
    /** Emoji tag extracted from the customNotes prefix, or null if none present. */
    fun tag(): String? = EmojiTags.extractTag(selection.customNotes)
    /** True when this unit has an emoji tag set on its customNotes. */
    fun hasTag(): Boolean = tag() != null

    /**
     * Selection rules come first, and the first one with a given name wins. The rules already held
     * are appended afterwards without checking their names against the new ones. If
     * selection.rules is null, only the existing rules remain.
     */
    fun populateRules(selection: SelectionVO) {
        val dedupedRules = mutableListOf<RuleInterface>()
        selection.rules?.forEach { r ->
            if (dedupedRules.none { it.name == r.name }) {
                dedupedRules.add(GenericRule(r, gameSystem))
            }
        }
        dedupedRules.addAll(rules)
        rules = dedupedRules
    }

    /**
     * Recursive over nested selections. Only the first cost entry matching costKey counts at each
     * level. Values are parsed as Double and truncated, so "12.7" gives 12, and a non-numeric
     * value gives 0.
     */
    fun calculateCost(selection: SelectionVO, costKey: String): Int {
        var s = 0

        s += selection.costs?.firstOrNull { c -> c.name == costKey }?.value?.toDoubleOrNull()?.toInt() ?: 0

        selection.selections?.forEach { t -> s += calculateCost(t, costKey) }

        return s
    }

    /**
     * Sums cost entries whose typeId matches the given value, traversing nested selections.
     */
    fun calculateCostByTypeId(selection: SelectionVO, typeId: String): Int {
        // Unlike calculateCost, every entry with a matching typeId counts at each level, not just
        // the first.
        var s = 0
        selection.costs?.forEach { c ->
            if (c.typeId == typeId) s += c.value.toDoubleOrNull()?.toInt() ?: 0
        }
        selection.selections?.forEach { t -> s += calculateCostByTypeId(t, typeId) }
        return s
    }

    /** Human-readable plain-text description of this unit. */
    fun textDescription(): String = RosterTextExporter.exportUnit(this, ExportGranularity.FULL)

    /** Raw selection JSON for this unit. */
    fun selectionJson(): String = BSParseK().encodeSelectionJson(selection)
}
