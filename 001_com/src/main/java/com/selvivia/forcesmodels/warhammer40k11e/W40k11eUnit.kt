/*
 * Builds an 11th-edition Warhammer 40k unit view from one parsed selection tree. The init block
 * reads the selection's own profiles first, then its child selections, then its categories and
 * costs, and fills the model, weapon, ability, power, upgrade, rule and keyword collections as it
 * goes. The append helpers drop duplicates by name; weapons match on name plus range and some
 * abilities match on id. Results go into private lists, and the public properties return copies of
 * them. The summary and ai* methods only read what init collected, and the optional
 * CharacteristicResolver is passed to every model, profile, weapon and upgrade created here.
 */
package com.selvivia.forcesmodels.warhammer40k11e

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.CharacteristicResolver
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType
import com.selvivia.forcesmodels.W40kStatSummary
import com.selvivia.forcesmodels.warhammer40k.W40kKeywordFilter
import com.selvivia.forcesmodels.warhammer40k.W40kUnit
import com.selvivia.forcesmodels.warhammer40k9e.W40KPower

/**
 * A unit built from one selection. The resources, rosterContext and force parameters only feed the
 * resolver, and when resources is null no resolver is built at all.
 */
@StabilityInferred(parameters = 0)
class W40k11eUnit(
    override val selection: SelectionVO,
    private val resources: RosterEditingResources? = null,
    private val rosterContext: RosterVO? = null,
    private val force: ForceVO? = null,
): GenericUnit(), GameSystemIdentifiableInterface, W40kUnit {
    /**
     * Builds the unit without editing resources, so resolver is null for everything parsed below.
     */
    constructor(selection: SelectionVO) : this(selection, null, null, null)

    /**
     * Built only when resources is present; the roster context and force are passed along even if
     * they are null.
     */
    private val resolver: CharacteristicResolver? = resources?.let {
        CharacteristicResolver(selection, it, rosterContext, force)
    }
    override val count: String? = null

    override var type: UnitType = UnitType.Single
    override var points: Int = 0
    override var primaryCost: String = "?"
    override var secondaryCost: String? = null
    /**
     * baseModels is filled only from unit-profile profiles on the selection itself. extraModels is
     * filled from child selections through processModel, and allModels receives both.
     */
    override var baseModels = mutableListOf<W40k11eModel>()
    override var extraModels = mutableListOf<W40k11eModel>()
    var upgrades = mutableListOf<W40k11eUpgrade>()
    override var rules = mutableListOf<RuleInterface>()

    val customNotes: String?
        get() = selection.customNotes

    override val id: String
        get() = selection.id
    override val name: String
        get() = selection.name
    override val customName: String?
        get() = selection.customName

    /**
     * Reads return a copy of _abilities, which holds only profiles of the abilities type found
     * directly on this selection, unlike allAbilities.
     */
    override var abilities: List<AbilityInterface> = emptyList()
        get() { return _abilities.toList() }
    override var isChief: Boolean = false
    override var isTerrain: Boolean = false
    // age of sigmar
    override var isEndlessSpell = false
    override var isIncarnate = false
    override var isEpicHero = false
    override var isCharacter = false
    override var isBattleline = false
    override var isInfantry = false
    override var isVehicle = false
    override var isMounted = false
    override var isMonster = false
    override var isBeast = false
    override var isDedicatedTransport = false
    override var isAgentOfTheImperium = false
    override var isLordOfWar = false
    override var isFlyer = false
    override var hasGrenades = false
    override var hasSmoke = false

    override var attachedLeaders = listOf<W40k11eUnit>()
    override var attachedToUnitName: String? = null
    override var keywords = mutableListOf<String>()
    override val keywordGroups = mutableMapOf<String, List<String>>()

    override var children: List<GenericUnit> = emptyList()
        get() { return _children.toList() }
    override var gameSystem: GameSystem = GameSystem.warhammer40k11thEdition

    override var allModelProfiles: List<W40k11eModelProfile> = emptyList()
        get() { return _allModelProfiles.toList() }

    override var allModels = mutableListOf<W40k11eModel>()

    override var allWeapons: List<W40k11eWeapon> = emptyList()
        get() { return _allWeapons.toList() }

    override var allUpgrades: List<W40k11eUpgrade> = emptyList()
        get() { return _allUpgrades.toList() }

    override var allPowers: List<W40KPower> = emptyList()
        get() { return _allPowers.toList() }

    override var allAbilities: List<AbilityInterface> = emptyList()
        get() { return _allAbilities.toList() }

    /**
     * These backing lists must stay declared above the init block, because Kotlin runs property
     * initializers and init blocks in source order and init writes into them.
     */
    private val _abilities = mutableListOf<AbilityInterface>()
    private val _allAbilities = mutableListOf<AbilityInterface>()
    private val _allWeapons = mutableListOf<W40k11eWeapon>()
    private val _allUpgrades = mutableListOf<W40k11eUpgrade>()
    private val _allPowers = mutableListOf<W40KPower>()
    private val _allModelProfiles = mutableListOf<W40k11eModelProfile>()
    private val _children = mutableListOf<GenericUnit>()

    /**
     * Looks at the children only, so rules on the unit's own selection are left to populateRules.
     */
    private fun appendRulesGrantedBelow(unit: SelectionVO) {
        unit.selections?.forEach { visitRulesGrantedBelow(it) }
    }

    /**
     * Filters the copied weapon list, so the result reflects the merged counts produced by
     * appendWeaponIfUnique.
     */
    override fun allRangedWeapons(): List<W40k11eWeapon> {
        return allWeapons.filter { weapon ->
            weapon.classification == com.selvivia.forcesmodels.warhammer40k11e.W40k11eWeaponType.Ranged
        }
    }

    override fun allMeleeWeapons(): List<W40k11eWeapon> {
        return allWeapons.filter { weapon ->
            weapon.classification == com.selvivia.forcesmodels.warhammer40k11e.W40k11eWeaponType.Melee
        }
    }

    /**
     * A fixed lowercase list of ability names to pin. Only the invulnerable save values 2+ to 6+
     * and the feel no pain values 4+ to 6+ are covered.
     */
    override fun pinnedAbilities(): List<String> {
        return listOf(
            "transport",
            "invulnerable save",
            "invulnerable save (6+)",
            "invulnerable save (5+)",
            "invulnerable save (4+)",
            "invulnerable save (3+)",
            "invulnerable save (2+)",
            "leader",
            "feel no pain",
            "feel no pain 6+",
            "feel no pain 5+",
            "feel no pain 4+",
        )
    }

    /**
     * The first four flags each add a role independently. The when block then adds at most one
     * more role, the first match in its order, so a unit that is both Monster and Vehicle reports
     * only "Monster".
     */
    override fun battlefieldRoles(): List<String> {
        val roles = mutableListOf<String>()
        if (isEpicHero) roles.add("Epic Hero")
        if (isCharacter) roles.add("Character")
        if (isBattleline) roles.add("Battleline")
        if (isInfantry) roles.add("Infantry")
        when {
            isMonster -> roles.add("Monster")
            isBeast -> roles.add("Beast")
            isVehicle -> roles.add("Vehicle")
            isDedicatedTransport -> roles.add("Dedicated Transport")
            isLordOfWar -> roles.add("Lord of War")
            isAgentOfTheImperium -> roles.add("Agent of the Imperium")
            isTerrain -> roles.add("Fortification")
            isMounted -> roles.add("Mounted")
        }
        return roles
    }

    /**
     * joinToString uses its default ", " separator, giving for example "Character, Infantry".
     */
    override fun group(): String {
        return battlefieldRoles().joinToString()
    }

    /**
     * True as soon as any collected upgrade is flagged as a warlord trait; hasRelic and
     * hasMountTrait below always answer false.
     */
    override fun hasTrait(): Boolean {
        return allUpgrades.any { upgrade -> upgrade.warlordTrait }
    }

    override fun hasRelic(): Boolean {
        return false
    }

    override fun hasMountTrait(): Boolean {
        return false
    }

    /**
     * Relies on W40k11eModel equality for the contains check. The profile is deduplicated
     * separately by name, so a new model can reuse an existing profile.
     */
    private fun appendModelIfUnique(model: W40k11eModel, profile: W40k11eModelProfile) {
        if (!allModels.contains(model)) {
            appendModelProfileIfUnique(profile)
            baseModels.add(model)
            allModels.add(model)
        }
    }

    /**
     * Compares profile names only, so two profiles with the same name but different stats keep the
     * first one added.
     */
    private fun appendModelProfileIfUnique(modelProfile: W40k11eModelProfile) {
        if (_allModelProfiles.none { profile -> profile.name == modelProfile.name }) {
            _allModelProfiles.add(modelProfile)
        }
    }

    /**
     * type stays at its default Single until after the profile loop in init, so duplicates met
     * during that loop are always discarded rather than summed.
     */
    private fun appendWeaponIfUnique(weapon: W40k11eWeapon) {
        val existingWeapon = allWeapons.firstOrNull { existing ->
            existing.name == weapon.name && existing.range == weapon.range
        }

        // A weapon counts as a duplicate when both name and range match. For a Multiple unit the
        // duplicate's count is added to the stored weapon matching name and range, for example 5 + 5
        // = 10. For a Single unit the duplicate is discarded.
        if (existingWeapon == null) {
            _allWeapons.add(weapon)
        } else if (type == UnitType.Multiple) {
            existingWeapon.let { stored ->
                stored.count += weapon.count
            }
        }
    }

    /**
     * Upgrade child abilities and flexible abilities are matched by id; all other abilities are
     * matched by name.
     */
    private fun appendAbilityIfUnique(ability: AbilityInterface, useIds: Boolean = false) {
        val isDuplicate = allAbilities.any { existing ->
            if (useIds) existing.id == ability.id else existing.name == ability.name
        }
        if (!isDuplicate) {
            _allAbilities.add(ability)
        }
    }

    private fun appendPowerIfUnique(power: W40KPower) {
        if (_allPowers.none { existing -> existing.name == power.name }) {
            _allPowers.add(power)
        }
    }

    /**
     * Child abilities are appended even when the upgrade itself was a duplicate name, with the id
     * check preventing repeats.
     */
    private fun appendUpgradeIfUnique(upgrade: W40k11eUpgrade) {
        if (_allUpgrades.none { existing -> existing.name == upgrade.name }) {
            _allUpgrades.add(upgrade)
        }
        for (childAbility in upgrade.childAbilities) {
            appendAbilityIfUnique(childAbility, true)
        }
    }

    /**
     * Profiles whose wounds are "n/a" in any letter case are dropped before summarising.
     */
    override fun woundsSummary(): String {
        val wounds = allModelProfiles
            .filter { profile -> profile.wounds.lowercase() != "n/a" }
            .map { profile -> profile.wounds }
        return W40kStatSummary.wounds(wounds)
    }

    /**
     * Damage-table movement values come first, followed by each profile's movement, so degraded
     * values are included in the summary.
     */
    override fun movementSummary(): String {
        val movement = mutableListOf<String>()
        allModels.forEach { model ->
            model.damageTable.forEach { damage -> movement.add(damage.movement) }
        }
        allModelProfiles.forEach { profile -> movement.add(profile.movement) }
        return W40kStatSummary.movement(movement)
    }

    override fun toughnessSummary(): String {
        val toughness = allModelProfiles
            .filter { profile -> profile.toughness.lowercase() != "n/a" }
            .map { profile -> profile.toughness }
        return W40kStatSummary.toughness(toughness)
    }

    /**
     * Unlike wounds and toughness, save values are passed through without filtering out "n/a".
     */
    override fun saveSummary(): String {
        return W40kStatSummary.save(allModelProfiles.map { profile -> profile.save })
    }

    /**
     * Checks three sources in order and stops at the first one that yields anything: profile
     * values that pass isInvulnValue, then per-model invulnerable save abilities, then any ability
     * whose name contains "invulnerable save".
     */
    override fun invulnerableSaveSummary(): String? {
        val saves = linkedSetOf<String>()
        allModelProfiles.forEach { profile ->
            profile.invulnerableSave.takeIf(::isInvulnValue)?.let { saves.add(it) }
        }
        if (saves.isEmpty()) {
            allModels.forEach { model ->
                model.invulnerableSaveAbility?.let { ability -> saves.add(parseInvulnSave(ability)) }
            }
        }
        if (saves.isEmpty()) {
            allAbilities
                .filter { ability -> ability.name.contains("invulnerable save", ignoreCase = true) }
                .forEach { saves.add(parseInvulnSave(it)) }
        }
        // The set removes repeats, and the values are sorted as strings before joining, so {"5+",
        // "4+"} becomes "4+/5+". An empty set gives null.
        return saves.takeIf { it.isNotEmpty() }?.sorted()?.joinToString("/")
    }

    /**
     * Falls back from the profile's own value to the ability of the first model whose profile
     * shares this name. It does not look at unit-wide abilities.
     */
    fun invulnSaveFor(profile: W40k11eModelProfile): String? {
        profile.invulnerableSave.takeIf(::isInvulnValue)?.let { return it }

        val ability = allModels.firstOrNull { m -> m.modelProfile?.name == profile.name }
            ?.invulnerableSaveAbility
        if (ability != null) return parseInvulnSave(ability)

        return null
    }

    /**
     * Unit rules and every model's rules are pooled; the same sorting and joining as the
     * invulnerable save summary then gives for example "5+/6+".
     */
    fun feelNoPainSummary(): String? {
        val values = linkedSetOf<String>()
        (rules + allModels.flatMap { model -> model.rules })
            .mapNotNullTo(values) { rule -> feelNoPainValue(rule) }
        return values.takeIf { it.isNotEmpty() }?.sorted()?.joinToString("/")
    }

    /**
     * Model rules come before unit rules. The lowest digit wins, so "5+" beats "6+", and a value
     * without a parseable number ranks as 7, placing it after any real roll.
     */
    fun feelNoPainFor(profile: W40k11eModelProfile): String? {
        val model = allModels.firstOrNull { m -> m.modelProfile?.name == profile.name }
        return (model?.rules.orEmpty() + rules)
            .mapNotNull { rule -> feelNoPainValue(rule) }
            .minByOrNull { roll -> roll.filter { it.isDigit() }.toIntOrNull() ?: 7 }
    }

    /**
     * Hidden rules never count. The returned value is the regex's first capture group taken from
     * the trimmed rule name.
     */
    private fun feelNoPainValue(rule: RuleInterface): String? {
        if (rule.isHidden) return null
        return feelNoPainRegex.find(rule.name.trim())?.groupValues?.get(1)
    }

    private fun isInvulnValue(value: String): Boolean = invulnValueRegex.matches(value.trim())

    /**
     * Takes a digit-plus pattern from the name first, keeping an optional trailing asterisk.
     * Otherwise it uses the first of 2+ to 6+ found in the ability's value, in list order, and if
     * nothing matches it returns "*".
     */
    private fun parseInvulnSave(ability: AbilityInterface): String {
        val candidates = listOf("2+", "3+", "4+", "5+", "6+")
        return Regex("\\d\\+\\*?").find(ability.name)?.value
            ?: candidates.firstOrNull { ability.value.contains(it) }
            ?: "*"
    }

    override fun leadershipSummary(): String {
        return W40kStatSummary.leadership(allModelProfiles.map { profile -> profile.leadership })
    }

    override fun objectiveControlSummary(): String {
        return W40kStatSummary.objectiveControl(allModelProfiles.map { profile -> profile.objectiveControl })
    }

    /**
     * Returns null instead of 0 when no models are found.
     */
    override fun aiModelCount(): Int? {
        val count = countModels(selection)
        return if (count > 0) count else null
    }

    /**
     * Blank summaries are skipped. If the summaries return "4", "3+" and "2", the line reads "T4
     * Sv3+ W2", and null is returned when every part is blank.
     */
    override fun aiStatLine(): String? {
        val parts = mutableListOf<String>()
        toughnessSummary().takeIf { it.isNotBlank() }?.let { parts.add("T$it") }
        saveSummary().takeIf { it.isNotBlank() }?.let { parts.add("Sv$it") }
        woundsSummary().takeIf { it.isNotBlank() }?.let { parts.add("W$it") }
        objectiveControlSummary().takeIf { it.isNotBlank() }?.let { parts.add("OC$it") }
        invulnerableSaveSummary()?.takeIf { it.isNotBlank() }?.let { parts.add("Inv$it") }
        return parts.joinToString(" ").takeIf { it.isNotBlank() }
    }

    /**
     * Attached leaders take precedence, giving for example "led by A, B". Only when there are none
     * is the unit described as "leading" the unit it is attached to.
     */
    override fun aiAttachment(): String? {
        if (attachedLeaders.isNotEmpty()) {
            return "led by ${attachedLeaders.joinToString(", ") { it.name }}"
        }
        attachedToUnitName?.takeIf { it.isNotBlank() }?.let { return "leading $it" }
        return null
    }

    /**
     * Prefixes are matched case-insensitively, so "Deep Strike" and "Feel No Pain 5+" both
     * qualify. Order follows rules, and repeats are removed.
     */
    override fun aiCoreAbilities(): List<String> {
        return rules
            .map { it.name.trim() }
            .filter { name -> AI_CORE_ABILITY_PREFIXES.any { name.startsWith(it, ignoreCase = true) } }
            .distinct()
    }

    /**
     * Reads the first Transport profile's Capacity text. For example "transport capacity of 12"
     * yields 12, and any missing piece or unmatched text yields null.
     */
    override fun aiTransportCapacity(): Int? {
        val transport = selection.profiles
            ?.firstOrNull { it.typeName.equals("Transport", ignoreCase = true) }
            ?: return null
        val value = transport.characteristics
            ?.firstOrNull { it.name.equals("Capacity", ignoreCase = true) }
            ?.value() ?: return null
        return Regex("transport capacity of (\\d+)", RegexOption.IGNORE_CASE)
            .find(value)
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()
    }

    /**
     * Stops at nested selections of type "unit" so that another unit's rules are not absorbed.
     */
    private fun visitRulesGrantedBelow(child: SelectionVO) {
        if (child.type == "unit") {
            return
        }

        // Weapon selections contribute no rules, but the recursion below still visits their
        // children.
        val isWeapon = child.profiles
            ?.any { profile ->
                profile.typeName == Keys.Warhammer40k10e.Profiles.rangedWeaponsKey ||
                        profile.typeName == Keys.Warhammer40k10e.Profiles.meleeWeaponsKey
            }
            ?: false

        if (!isWeapon) {
            child.rules?.forEach { ruleVO ->
                if (rules.none { existing -> existing.name == ruleVO.name }) {
                    rules.add(GenericRule(ruleVO, this.gameSystem))
                }
            }
        }

        // Runs for weapons and non-weapons alike, so rules can be found at any depth below the
        // unit.
        child.selections?.forEach(::visitRulesGrantedBelow)
    }

    /**
     * Models are appended without a uniqueness check. Only the profiles, weapons, powers, upgrades
     * and abilities derived from them are deduplicated.
     */
    private fun processModel(model: W40k11eModel) {
        extraModels.add(model)
        allModels.add(model)

        model.modelProfile?.let(::appendModelProfileIfUnique)

        model.weapons.forEach { weapon ->
            val currentCount = weapon.count
            // Raises each weapon count to at least the unit's numeric number. For example, a count
            // of 1 in a unit numbered 5 becomes 5, and a non-numeric number counts as 1.
            weapon.count = maxOf(currentCount, selection.number.toIntOrNull() ?: 1)
            appendWeaponIfUnique(weapon)
        }

        model.powers.forEach(::appendPowerIfUnique)

        model.upgrades.forEach { upgrade ->
            appendUpgradeIfUnique(upgrade)
            // Any warlord upgrade on any model marks the whole unit as chief.
            if (upgrade.warlord) {
                isChief = true
            }
        }

        model.abilities.forEach(::appendAbilityIfUnique)

        // The first model with a given name keeps its keyword list, and models with no keywords
        // get no group.
        if (model.keywords.isNotEmpty() && keywordGroups.keys.contains(model.name) == false) {
            keywordGroups[model.name] = model.keywords
        }
    }

    /**
     * Sub-models go through the same processModel path, so their gear merges into the unit's
     * totals.
     */
    private fun parseModel(childSelection: SelectionVO) {
        val model = W40k11eModel(childSelection, resolver = resolver)
        processModel(model)
        model.subModels.forEach(::processModel)
    }

    /**
     * Walks every descendant. Only selections of type "upgrade" pass on categories, and only those
     * whose names match the granted list, ignoring case.
     */
    private fun inheritFromWargear(
        wargearGrantedKeywords: List<String>,
        node: SelectionVO
    ) {
        for (child in node.selections.orEmpty()) {
            if (child.type == "upgrade") {
                val matchedCategories = child.categories?.filter { cat ->
                    wargearGrantedKeywords.any { it.equals(cat.name, ignoreCase = true) }
                }
                W40kKeywordFilter.appendInheritedKeywords(matchedCategories, keywords)
            }
            inheritFromWargear(wargearGrantedKeywords, child)
        }
    }

    /**
     * Matches any profile type containing "Weapons" in any case, which is broader than the exact
     * ranged and melee keys used in visitRulesGrantedBelow.
     */
    private fun isWeapon(sel: SelectionVO): Boolean {
        return sel.profiles?.any { it.typeName.contains("Weapons", ignoreCase = true) } == true
    }

    private fun hasWeaponDescendant(sel: SelectionVO): Boolean {
        if (isWeapon(sel)) return true
        return sel.selections?.any { hasWeaponDescendant(it) } == true
    }

    /**
     * Weapons count as zero. Counted descendants win over the node itself; otherwise a node with a
     * unit profile or any weapon below it counts as its number, or 1. For example, two children
     * numbered 4 and 1, each holding a weapon, give 5.
     */
    private fun countModels(sel: SelectionVO): Int {
        if (isWeapon(sel)) return 0

        val childModelCount = sel.selections?.sumOf { countModels(it) } ?: 0

        if (childModelCount > 0) return childModelCount

        val hasUnitProfile = sel.profiles?.any { it.typeName == Keys.Warhammer40k9e.Profiles.unitProfileTypeKey } == true
        val isModelItself = hasUnitProfile || hasWeaponDescendant(sel)

        return if (isModelItself) (sel.number.toIntOrNull() ?: 1) else 0
    }

    /**
     * The order of steps matters: rules come first so weapon keyword rules can use them, the
     * profile loop runs before type is decided, and the category flags are set before the keyword
     * checks at the end.
     */
    init {
        populateRules(selection)
        appendRulesGrantedBelow(selection)

        selection.profiles?.let { selectionProfiles ->
            val damageTableName = W40k11eModel.profilesAreDamageTable(selection.name, selectionProfiles).second

            val otherProfiles = mutableMapOf<String, List<ProfileVO>>()

            // Each profile goes to exactly one branch. Types that no branch handles are grouped by
            // type name and turned into one flexible ability per type after the loop.
            for (profile in selectionProfiles) {
                if (profile.typeName == Keys.Warhammer40k9e.Profiles.unitProfileTypeKey) {
                    val model = W40k11eModel(selection, resolver = resolver)
                    val modelProfile = W40k11eModelProfile(profile, selection, resolver = resolver)

                    // Skips a unit profile whose movement and wounds are both empty strings, so no
                    // model or profile is created for it.
                    if (modelProfile.movement == "" && modelProfile.wounds == "") {
                        continue
                    }

                    appendModelProfileIfUnique(modelProfile)

                    model.modelProfile?.let { newModelProfile ->
                        appendModelIfUnique(model, newModelProfile)
                    }
                    // skip weapons that belong to a different target selection
                    model.weapons.filter { !(it.targetSelection?.id?.let { targetId -> targetId != selection.id } ?: false) }.forEach(::appendWeaponIfUnique)
                    model.powers.forEach(::appendPowerIfUnique)
                    model.upgrades.forEach(::appendUpgradeIfUnique)
                    model.abilities.forEach(::appendAbilityIfUnique)
                } else if (profile.typeName == Keys.Warhammer40k10e.Profiles.abilitiesTypeKey) {
                    // Own abilities go into both _abilities and the deduplicated allAbilities.
                    val ability = W40K11eAbility(profile)
                    _abilities.add(ability)
                    appendAbilityIfUnique(ability)
                } else if (profile.typeName == Keys.Warhammer40k10e.Profiles.psychicPowerKey) {
                    val power = W40KPower(profile)
                    appendPowerIfUnique(power)
                } else if (
                    profile.typeName == Keys.Warhammer40k10e.Profiles.rangedWeaponsKey ||
                    profile.typeName == Keys.Warhammer40k10e.Profiles.meleeWeaponsKey
                ) {
                    val weapon = W40k11eWeapon(profile, selection, resolver = resolver)
                    // A non-numeric selection number leaves the weapon's own count untouched.
                    selection.number.toIntOrNull()?.let { weapon.count = it }
                    weapon.populateKeywordRules(rules)
                    appendWeaponIfUnique(weapon)
                } else if (otherProfiles.keys.contains(profile.typeName)) {
                    otherProfiles[profile.typeName] = otherProfiles[profile.typeName]!!.toMutableList().apply {
                        add(profile)
                    }
                } else {
                    otherProfiles[profile.typeName] = listOf(profile)
                }
            }

            // Each group becomes one ability and is deduplicated by id, not name.
            otherProfiles.keys.forEach { key ->
                otherProfiles[key]?.let { profiles ->
                    val ability = GenericFlexibleAbility(profiles, gameSystem)
                    appendAbilityIfUnique(ability, true)
                }
            }
        }

        // Runs after the profile loop, so it can count the base models gathered there, for example
        // two unit profiles giving two distinct models.
        if (selection.type == Keys.Warhammer40k10e.Selections.unitKey) {
            type = UnitType.Multiple
        } else if (baseModels.size > 1) {
            type = UnitType.Multiple
        }

        // Model and unit children become models. Upgrades become models only when they carry a
        // unit profile, and other child types are ignored here.
        selection.selections?.forEach { childSelection ->
            if (childSelection.type == Keys.Warhammer40k10e.Selections.modelKey || childSelection.type == Keys.Warhammer40k9e.Selections.unitKey) {
                parseModel(childSelection)
            } else if (childSelection.type == Keys.Warhammer40k10e.Selections.upgradeKey) {
                var isMisFiledModel = false

                childSelection.profiles?.let { childProfiles ->
                    if (childProfiles.isNotEmpty()) {
                        val modelProfile = childProfiles.firstOrNull { profile ->
                            profile.typeName == Keys.Warhammer40k10e.Profiles.unitProfileTypeKey
                        }

                        // Only the presence of a unit profile matters; the upgrade is then parsed
                        // as a model and never as gear.
                        if (modelProfile != null) {
                            isMisFiledModel = true
                            parseModel(childSelection)
                            ForcesLog.d("😱 parsed a unit which was mis-typed as `upgrade`")
                        }
                    }
                }

                if (!isMisFiledModel) {
                    ForcesLog.d("type: ${childSelection.type}")
                    // The upgrade's models merge like any other model. Its weapon counts are then
                    // overwritten with the child's number, or 1, rather than raised to a maximum
                    // as processModel does.
                    val upgrade = W40k11eUpgrade(childSelection, resolver = resolver)
                    upgrade.models.forEach(::processModel)
                    upgrades.add(upgrade)
                    appendUpgradeIfUnique(upgrade)
                    upgrade.weapons.forEach { weapon ->
                        weapon.count = childSelection.number.toIntOrNull() ?: 1
                        appendWeaponIfUnique(weapon)
                    }
                    upgrade.abilities.forEach(::appendAbilityIfUnique)
                    upgrade.power?.let(::appendPowerIfUnique)

                    if (upgrade.warlord) {
                        isChief = true
                    }

                    W40kKeywordFilter.appendInheritedKeywords(childSelection.categories, keywords)
                }
            }
        }

        // Category names must equal the keys exactly. Both grenades and explosives set
        // hasGrenades.
        selection.categories?.forEach { category ->
            when (category.name) {
                Keys.Warhammer40k10e.Categories.epicHeroKey -> isEpicHero = true
                Keys.Warhammer40k10e.Categories.grenadesKey -> hasGrenades = true
                Keys.Warhammer40k10e.Categories.explosivesKey -> hasGrenades = true
                Keys.Warhammer40k10e.Categories.smokeKey -> hasSmoke = true
                Keys.Warhammer40k10e.Categories.flyKey -> isFlyer = true
                Keys.Warhammer40k10e.Categories.characterKey -> isCharacter = true
                Keys.Warhammer40k10e.Categories.batttlelineKey -> isBattleline = true
                Keys.Warhammer40k10e.Categories.infantryKey -> isInfantry = true
                Keys.Warhammer40k10e.Categories.vehicleKey -> isVehicle = true
                Keys.Warhammer40k10e.Categories.mountedKey -> isMounted = true
                Keys.Warhammer40k10e.Categories.monsterKey -> isMonster = true
                Keys.Warhammer40k10e.Categories.beastKey -> isBeast = true
                Keys.Warhammer40k10e.Categories.dedicatedTransportCategoryKey -> isDedicatedTransport = true
                Keys.Warhammer40k10e.Categories.fortificationCategoryKey -> isTerrain = true
                Keys.Warhammer40k10e.Categories.lordOfWarCategoryKey -> isLordOfWar = true
                Keys.Warhammer40k10e.Categories.agentOfTheImperiumKey -> isAgentOfTheImperium = true
            }
        }

        // Runs after the upgrade children have already added their inherited keywords.
        selection.categories?.let { W40kKeywordFilter.appendOwnKeywords(it, keywords) }

        val wargearGrantedKeywords = listOf(
            Keys.Warhammer40k10e.Categories.smokeKey,
            Keys.Warhammer40k10e.Categories.grenadesKey,
            Keys.Warhammer40k10e.Categories.explosivesKey,
            "Warlord",
        )

        // Repeats the upgrade category scan at every depth, but only for the names listed above;
        // "Warlord" is the one name not covered by the case-insensitive keyword flag checks below.
        inheritFromWargear(wargearGrantedKeywords, selection)

        // Case-insensitive, so inherited keywords in any casing can still set the grenade and
        // smoke flags.
        for (keyword in keywords) {
            when {
                keyword.equals(Keys.Warhammer40k10e.Categories.grenadesKey, ignoreCase = true) -> hasGrenades = true
                keyword.equals(Keys.Warhammer40k10e.Categories.explosivesKey, ignoreCase = true) -> hasGrenades = true
                keyword.equals(Keys.Warhammer40k10e.Categories.smokeKey, ignoreCase = true) -> hasSmoke = true
                else -> {}
            }
        }

        // The power cost value is parsed as a double and truncated, so "5.0" gives 5. A missing or
        // unparseable value gives 0.
        val powerLevelCost = selection.costs?.firstOrNull { it.name == Keys.Warhammer40k9e.Costs.powerKey }
        var powerLevelCostActual = 0
        val powerLevel = powerLevelCost?.value?.toDoubleOrNull()?.toInt() ?: 0

        if (type == UnitType.Single) {
            // With a zero power cost, each base model's power is added. Otherwise a model stronger
            // than the listed level replaces the running total with the excess, for example 7 - 5
            // = 2.
            baseModels.forEach { model ->
                if (powerLevelCost?.value?.toDoubleOrNull() == 0.0) {
                    powerLevelCostActual += model.power
                } else if (model.power > powerLevel) {
                    powerLevelCostActual = model.power - powerLevel
                }
            }

            extraModels.forEach { model ->
                powerLevelCostActual += model.power
            }
        } else {
            // Multiple units add only extra-model power on top of the listed level.
            extraModels.forEach { model ->
                powerLevelCostActual += model.power
            }
        }

        // The points total comes from calculateCost with the points cost key; primaryCost is the
        // same number as text.
        this.points = calculateCost(
            selection = selection,
            costKey = Keys.Warhammer40k9e.Costs.pointsKey,
        )

        this.primaryCost = this.points.toString()
        // A numeric power cost gives its integer plus the extra power, for example "5.0" and 2
        // give "7". Non-numeric text is kept as it is, and null means there is no power cost.
        this.secondaryCost = if (powerLevelCost?.value != null) {
            powerLevelCost.value.toDoubleOrNull()?.let { costValue ->
                (costValue.toInt() + powerLevelCostActual).toString()
            } ?: powerLevelCost.value
        } else { null }
    }

    companion object {
        /**
         * Prefixes that aiCoreAbilities matches against rule names, case-insensitively.
         */
        private val AI_CORE_ABILITY_PREFIXES = listOf(
            "Deep Strike",
            "Infiltrators",
            "Scouts",
            "Stealth",
            "Lone Operative",
            "Fights First",
            "Feel No Pain",
            "Deadly Demise",
            "Firing Deck",
        )
    }
}
