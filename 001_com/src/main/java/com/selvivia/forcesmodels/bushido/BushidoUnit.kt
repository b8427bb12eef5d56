/*
 * Builds a Bushido unit model from one parsed roster selection. The constructor first gathers
 * keywords from every category in the selection tree. It then walks the tree depth first,
 * gathering rules and sending each profile by its type name into statline fields, weapon lists, ki
 * feats or card abilities. A shared set of profile ids stops a profile reached twice from being
 * parsed twice, and rules are deduplicated by id. Terrain status and the rice cost are worked out
 * last, and the list getters hand out fresh copies of the private mutable lists.
 */
package com.selvivia.forcesmodels.bushido

import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType

/**
 * A Bushido roster selection: statline, weapons, ki feats and cards parsed from its profiles.
 */
class BushidoUnit(override val selection: SelectionVO) : GenericUnit(), GameSystemIdentifiableInterface {
    override val type: UnitType = UnitType.Single
    /**
     * Placeholder only, since the init block always overwrites it with the rice total as text.
     */
    override var primaryCost: String = "?"
    override var secondaryCost: String? = null

    var rice: Int = 0
    /**
     * Statline values stay empty unless a character profile supplies them; hasStatline reads the
     * blankness of meleePool, wounds and move.
     */
    var meleePool: String = ""
    var meleeBoost: String = ""
    var rangedPool: String = ""
    var rangedBoost: String = ""
    var move: String = ""
    var moveBoost: String = ""
    var ki: String = ""
    var kiBoost: String = ""
    var kiCap: String = ""
    var wounds: String = ""
    var sizeAndBase: String = ""
    var traits: String = ""
    var characterTypes: String = ""

    private val _meleeWeapons = mutableListOf<BushidoWeapon>()
    /**
     * Each read returns a new copy of the private list, so changes made by a caller never reach
     * the unit.
     */
    var meleeWeapons: List<BushidoWeapon> = emptyList()
        get() = _meleeWeapons.toList()
    private val _rangedWeapons = mutableListOf<BushidoWeapon>()
    var rangedWeapons: List<BushidoWeapon> = emptyList()
        get() = _rangedWeapons.toList()
    private val _kiFeats = mutableListOf<BushidoKiFeat>()
    var kiFeats: List<BushidoKiFeat> = emptyList()
        get() = _kiFeats.toList()
    private val _cards = mutableListOf<BushidoAbility>()
    var cards: List<BushidoAbility> = emptyList()
        get() = _cards.toList()
    /**
     * Both ability views expose only the cards; rules are kept apart in rules.
     */
    override var abilities: List<AbilityInterface> = emptyList()
        get() = _cards.toList()
    override var allAbilities: List<AbilityInterface> = emptyList()
        get() = _cards.toList()

    override var rules: MutableList<RuleInterface> = mutableListOf()
    override var isChief: Boolean = false
    override var isTerrain: Boolean = false
    override var isEndlessSpell: Boolean = false
    override var isIncarnate: Boolean = false
    override var keywords: MutableList<String> = mutableListOf()
    override val keywordGroups: MutableMap<String, MutableList<String>> = mutableMapOf()
    override var children: List<GenericUnit> = listOf()
    override var gameSystem: GameSystem = GameSystem.bushido

    override val id: String get() = selection.id
    override val name: String get() = selection.name
    /**
     * Reported only when the number parses above 1: "3" gives "3", while "1" gives null and so
     * does a non-numeric value, which counts as 1.
     */
    override val count: String? get() = selection.number?.takeIf { (it.toIntOrNull() ?: 1) > 1 }
    val customNotes: String? get() = selection.customNotes
    override val customName: String? get() = selection.customName

    /**
     * Shared by every parseProfile call during init; add returns false for an id already present.
     */
    private val seenProfileIds = mutableSetOf<String>()

    /**
     * Keywords are filled from categories before any profile is parsed, so card kinds can read
     * them, and isTerrain reads them, so it must stay after that loop.
     */
    init {
        addKeywords(selection)
        // Starts with the root's categories, and collectFrom appends each descendant's categories.
        val allCategories = selection.categories?.toMutableList() ?: mutableListOf()
        collectRules(selection)
        // Root profiles pass no card name, so any special card here takes its kind from cardKind.
        selection.profiles?.forEach { parseProfile(it, null) }
        selection.selections?.forEach { collectFrom(it, allCategories) }

        for (category in allCategories) {
            if (!keywords.contains(category.name)) {
                keywords.add(category.name)
            }
        }
        // True for any deck keyword ending in "Terrain Cards", such as one with a faction prefix.
        this.isTerrain = keywords.any { it.endsWith("Terrain Cards") }
        this.rice = calculateCost(selection, Keys.Bushido.Costs.riceKey)
        primaryCost = rice.toString()
    }

    /**
     * Recurses through all nested selections and keeps the first-seen order without duplicates.
     */
    private fun addKeywords(node: SelectionVO) {
        node.categories?.forEach { if (!keywords.contains(it.name)) keywords.add(it.name) }
        node.selections?.forEach { addKeywords(it) }
    }

    private fun collectFrom(child: SelectionVO, allCategories: MutableList<CategoryVO>) {
        collectRules(child)
        allCategories.addAll(child.categories ?: listOf())
        // Only this child's own profiles get its name. Deeper selections are judged again by their
        // own type.
        val isEnhancement = child.type == Keys.Bushido.Selections.upgradeKey
        child.profiles?.forEach { parseProfile(it, if (isEnhancement) child.name else null) }
        child.selections?.forEach { collectFrom(it, allCategories) }
    }

    private fun parseProfile(profile: ProfileVO, cardName: String?) {
        // Each profile is parsed only once, even when reached from more than one selection.
        if (!seenProfileIds.add(profile.id)) return
        // Profile types not listed here are ignored.
        when (profile.typeName) {
            Keys.Bushido.Profiles.characterProfileKey,
            Keys.Bushido.Profiles.characterProfileAndTraitsKey -> parseStatline(profile)
            // A later traits profile overwrites any earlier traits value, including one set from a
            // statline.
            Keys.Bushido.Profiles.characterTraitsKey -> characteristic(profile, Keys.Bushido.Characteristics.traitsKey)?.let { traits = it }
            Keys.Bushido.Profiles.characterTypesKey -> characteristic(profile, Keys.Bushido.Characteristics.typesKey)?.let { characterTypes = it }
            Keys.Bushido.Profiles.meleeWeaponKey,
            Keys.Bushido.Profiles.specialCardMeleeWeaponKey,
            Keys.Bushido.Profiles.ueMeleeWeaponKey -> _meleeWeapons.add(BushidoWeapon(profile, false))
            Keys.Bushido.Profiles.rangedWeaponKey,
            Keys.Bushido.Profiles.specialCardRangedWeaponKey,
            Keys.Bushido.Profiles.kiFeatRangedWeaponKey -> _rangedWeapons.add(BushidoWeapon(profile, true))
            Keys.Bushido.Profiles.kiFeatKey,
            Keys.Bushido.Profiles.specialCardKiFeatKey -> _kiFeats.add(BushidoKiFeat(profile))
            // A unique effect whose description is missing or blank adds no card.
            Keys.Bushido.Profiles.uniqueEffectsKey ->
                characteristic(profile, Keys.Bushido.Characteristics.descriptionKey)?.takeIf { it.isNotBlank() }?.let {
                    _cards.add(BushidoAbility(profile.id, profile.name, it, "Unique Effect"))
                }
            Keys.Bushido.Profiles.specialCardKey ->
                characteristic(profile, Keys.Bushido.Characteristics.descriptionKey)?.takeIf { it.isNotBlank() }?.let {
                    // Any non-null card name, whatever its text, labels the card "Enhancement".
                    // Otherwise the kind comes from the group, which relies on keywords already
                    // filled.
                    _cards.add(BushidoAbility(profile.id, profile.name, it, cardName?.let { "Enhancement" } ?: cardKind()))
                }
            Keys.Bushido.Profiles.specialCardTerrainKey -> {
                // Each non-blank characteristic becomes a "key: value" line. With only size and
                // description present, the text is two lines: the size line, then the description.
                val spec = listOf(
                    Keys.Bushido.Characteristics.sizeKey,
                    Keys.Bushido.Characteristics.baseKey,
                    Keys.Bushido.Characteristics.passageKey,
                    Keys.Bushido.Characteristics.visibilityKey,
                    Keys.Bushido.Characteristics.traitsKey
                ).mapNotNull { key -> characteristic(profile, key)?.takeIf { it.isNotBlank() }?.let { "$key: $it" } }
                val description = characteristic(profile, Keys.Bushido.Characteristics.descriptionKey) ?: ""
                // A missing description becomes "" and is filtered out, so no empty trailing line
                // is joined in.
                _cards.add(BushidoAbility(profile.id, profile.name, (spec + description).filter { it.isNotBlank() }.joinToString("\n"), "Terrain"))
            }
        }
    }

    private fun parseStatline(profile: ProfileVO) {
        // A null characteristics array parses nothing, and a repeated name overwrites the earlier
        // value.
        for (char in profile.characteristics ?: emptyArray()) {
            when (char.name) {
                Keys.Bushido.Characteristics.meleePoolKey -> meleePool = char.value()
                Keys.Bushido.Characteristics.meleeBoostKey -> meleeBoost = char.value()
                Keys.Bushido.Characteristics.rangedPoolKey -> rangedPool = char.value()
                Keys.Bushido.Characteristics.rangedBoostKey -> rangedBoost = char.value()
                Keys.Bushido.Characteristics.moveKey -> move = char.value()
                Keys.Bushido.Characteristics.moveBoostKey -> moveBoost = char.value()
                Keys.Bushido.Characteristics.kiKey -> ki = char.value()
                Keys.Bushido.Characteristics.kiBoostKey -> kiBoost = char.value()
                Keys.Bushido.Characteristics.kiCapKey -> kiCap = char.value()
                Keys.Bushido.Characteristics.woundsKey -> wounds = char.value()
                Keys.Bushido.Characteristics.sizeAndBaseKey -> sizeAndBase = char.value()
                // A blank traits value is skipped so it cannot erase traits set from a traits
                // profile.
                Keys.Bushido.Characteristics.traitsKey -> if (char.value().isNotBlank()) traits = char.value()
            }
        }
    }

    /**
     * Uses the first characteristic with that exact name, and gives null when there is none.
     */
    private fun characteristic(profile: ProfileVO, name: String): String? =
        profile.characteristics?.firstOrNull { it.name == name }?.value()

    private fun collectRules(node: SelectionVO) {
        node.rules?.forEach { rule ->
            if (rules.none { it.id == rule.id }) {
                rules.add(GenericRule(rule, gameSystem))
            }
        }
    }

    /**
     * Anything without melee pool, wounds or move counts as a card.
     */
    fun isCard(): Boolean = !hasStatline()
    fun hasStatline(): Boolean = meleePool.isNotBlank() || wounds.isNotBlank() || move.isNotBlank()
    /**
     * Pool "4" with boost "2" gives "4/2", a blank boost gives "4", and a blank pool gives "-".
     */
    fun poolWithBoost(pool: String, boost: String): String =
        if (pool.isBlank()) "-" else if (boost.isBlank()) pool else "$pool/$boost"

    /**
     * group has already stripped "Faction " and "Ronin ", so "Faction Equipment Cards" arrives as
     * "Equipment Cards" and maps to "Equipment".
     */
    private fun cardKind(): String = when (group()) {
        "Equipment Cards" -> "Equipment"
        "Theme Cards" -> "Theme"
        "Event Cards" -> "Event"
        "Terrain Cards" -> "Terrain"
        "Enhancement Cards" -> "Enhancement"
        else -> "Card"
    }

    override fun pinnedAbilities(): List<String> = listOf()

    /**
     * Trims keywords and drops blank ones, card decks and "Faction:" entries, then sorts the rest
     * alphabetically.
     */
    override fun battlefieldRoles(): List<String> =
        keywords.map { it.trim() }
            .filter { it.isNotEmpty() && !it.endsWith(" Cards") && !it.startsWith("Faction:") }
            .sorted()

    /** The primary category's name, else the first card-deck keyword, without "Faction "/"Ronin " prefixes. */
    override fun group(): String {
        // The primary flag is compared as the string "true", and only the root selection's
        // categories are checked.
        selection.categories?.firstOrNull { it.primary == "true" }?.name?.let {
            return it.removePrefix("Faction ").removePrefix("Ronin ")
        }
        // Falls back to the first deck keyword in insertion order, or "" when there is none, which
        // makes cardKind return "Card".
        val deck = keywords.firstOrNull { it.endsWith(" Cards") } ?: return ""
        return deck.removePrefix("Faction ").removePrefix("Ronin ")
    }
    /**
     * These checks always return false for Bushido units.
     */
    override fun hasTrait(): Boolean = false
    override fun hasRelic(): Boolean = false
    override fun hasMountTrait(): Boolean = false
}
