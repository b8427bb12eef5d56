package com.selvivia.forcesmodels.warhammer40k11e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.CharacteristicResolver
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.warhammer40k.W40kKeywordFilter
import com.selvivia.forcesmodels.warhammer40k.W40kModel
import com.selvivia.forcesmodels.warhammer40k9e.W40KPower

class W40k11eModel(val selection: SelectionVO, private val resolver: CharacteristicResolver? = null): W40kModel {
  override var points: Int = 0

  override val id: String
    get() = selection.id

  override val name: String
    get() = selection.name

  override var power: Int = 0
  override var primaryCost: String = "?"

  override var modelProfile: W40k11eModelProfile? = null
  override var rules: List<RuleInterface> = listOf()
  override var weapons: MutableList<W40k11eWeapon> = mutableListOf()
  override var upgrades: MutableList<W40k11eUpgrade> = mutableListOf()
  var abilities: MutableList<W40K11eAbility> = mutableListOf()
  var invulnerableSaveAbility: W40K11eAbility? = null
  override var powers: MutableList<W40KPower> = mutableListOf()
  override var keywords: MutableList<String> = mutableListOf()
  override var damageTable: MutableList<W40k11eModelProfile> = mutableListOf()
  override var subModels: MutableList<W40k11eModel> = mutableListOf()
  var profile: ProfileVO? = null

  init {
    // Rules are filled before the profiles are read so each weapon can resolve its keyword rules
    // against them.
    this.populateRules(selection)

    selection.profiles?.let { profiles ->
      val status = profilesAreDamageTable(selection.name, profiles)

      val containsDamageTable = status.first
      val damageTableFirstProfileName = status.second

      profiles.forEach { p->
        if(p.typeName == Keys.Warhammer40k10e.Profiles.unitProfileTypeKey) {
          // With a damage table, the profile named as its first entry becomes the main profile and
          // every other unit profile becomes a damage-table row.
          if(containsDamageTable) {
            if(p.name == damageTableFirstProfileName) {
              profile = p
            } else {
              damageTable.add(W40k11eModelProfile(p, selection, resolver))
            }
          } else if(profile == null) {
            profile = p
          } else {
            //Account for multi models that store both a model profile AND unit profile
            val newModelProfile = W40k11eModelProfile(p, selection, resolver)
            newModelProfile.count = selection.number.toIntOrNull()
            // A later unit profile replaces the first one only when it carries at least one of
            // movement, wounds, ballistic skill or weapon skill.
            if(!(newModelProfile.movement == "" && newModelProfile.wounds == "" && newModelProfile.ballisticSkill == "" && newModelProfile.weaponSkill == "")) {
              profile = p
            }
          }
        } else if(p.typeName == Keys.Warhammer40k10e.Profiles.rangedWeaponsKey) {
          val weapon = W40k11eWeapon(p, selection, resolver)
          // A non-numeric selection number leaves the weapon's own count unchanged.
          selection.number.toIntOrNull()?.let {
            weapon.count = it
          }
          weapon.populateKeywordRules(rules)
          weapons.add(weapon)
        } else if(p.typeName == Keys.Warhammer40k10e.Profiles.meleeWeaponsKey) {
          val weapon = W40k11eWeapon(p, selection, resolver)
          selection.number.toIntOrNull()?.let {
            weapon.count = it
          }
          weapon.populateKeywordRules(rules)
          weapons.add(weapon)
        } else if(p.typeName == Keys.Warhammer40k10e.Profiles.abilitiesTypeKey) {
          abilities.add(W40K11eAbility(p))
          val s = p.name.lowercase()
          if(s.contains("invulnerable save")) {
            // If several abilities mention an invulnerable save, the last one is kept.
            invulnerableSaveAbility = W40K11eAbility(p)
          }
        }
      }
    }

    profile?.let {
      val modelProfile = W40k11eModelProfile(it, selection, resolver)
      modelProfile.count = selection.number.toIntOrNull()
      this.modelProfile = modelProfile
    }

    selection.selections?.forEach { sel ->
      if(sel.type == Keys.Warhammer40k10e.Selections.upgradeKey) {
        val upgrade = W40k11eUpgrade(sel, resolver)
        upgrades.add(upgrade)
        // Upgrade weapons join the list before the merge below, so they are merged too.
        weapons.addAll(upgrade.weapons)
        abilities.addAll(upgrade.abilities.filterIsInstance<W40K11eAbility>())
        upgrade.power?.let {
          powers.add(it)
        }
      } else if(sel.type == Keys.Warhammer40k10e.Selections.modelKey) {
        subModels.add(W40k11eModel(sel, resolver))
      } else if(sel.type == Keys.Warhammer40k10e.Selections.unitKey) {
        //Selections typed as "unit" here are handled as upgrades.
        ForcesLog.d("Found upgrade mislabelled as type `unit`")
        val upgrade = W40k11eUpgrade(sel, resolver)
        upgrades.add(upgrade)
        weapons.addAll(upgrade.weapons)
        abilities.addAll(upgrade.abilities.filterIsInstance<W40K11eAbility>())
        upgrade.power?.let {
          powers.add(it)
        }
      }
    }

    // The insertion-ordered set regroups weapons by name in order of first appearance.
    val uniqueWeaponNames = mutableSetOf<String>()
    weapons.forEach {
      uniqueWeaponNames.add(it.name)
    }

    // Same-named weapons with one shared range collapse into the first, whose count becomes the
    // sum: counts 1, 1 and 3 give one weapon with count 5. Different ranges stay separate entries.
    // The merged object is the same instance held in any upgrade's weapon list.
    uniqueWeaponNames.forEach { weaponName ->
      var weaponsOfSameName = weapons.filter { it.name == weaponName }
      weapons.removeAll { it.name == weaponName }

      if(weaponsOfSameName.size > 1 && allHaveSameRange(weaponsOfSameName)) {
        val make = weaponsOfSameName.first()
        weaponsOfSameName.forEachIndexed { index, weapon ->
          if(index != 0) {
            make.count += weapon.count
          }
        }
        weaponsOfSameName = listOf(weaponsOfSameName.first())
      }

      weapons.addAll(weaponsOfSameName)
    }

    W40kKeywordFilter.appendOwnKeywords(selection.categories, keywords)

    // Points are the base cost plus every upgrade's points, e.g. 90 + 10 + 5 = 105. A fractional
    // cost is truncated. A non-numeric value is shown as is and points stay 0.
    selection.costs?.firstOrNull { it.name == Keys.Warhammer40k10e.Costs.pointsKey }?.let { pointsCost ->
      pointsCost.value?.let { costValue ->
        costValue.toDoubleOrNull()?.let { it ->
          var pointsIntValue: Int = it.toInt()
          upgrades.forEach {
            pointsIntValue += it.points
          }
          points = pointsIntValue
          primaryCost = "$pointsIntValue"
        } ?: run {
          primaryCost = costValue
        } //Covers the rare case that we have a pts cost that has a weird string as the value
      }
    }
  }

  private fun allHaveSameRange(all: List<W40k11eWeapon>): Boolean {
    var range: String? = null
    var allHaveSame = true

    all.forEach {
      if(range == null) {
        range = it.range
      } else if(it.range != range) {
        allHaveSame = false
        // This only ends the current iteration, but the result is already false and stays so.
        // Empty or single-item lists give true.
        return@forEach
      }
    }

    return allHaveSame
  }

  /// Puts the selection's rules (one per name) ahead of the
  /// rules this model already has.
  fun populateRules(selection: SelectionVO) {
    // Keeps the first rule of each name. Existing rules are appended afterwards without being
    // checked for duplicates.
    val _rules = mutableListOf<RuleInterface>()
    selection.rules?.forEach { rule ->
      if(_rules.none { it.name == rule.name }) {
        _rules.add(GenericRule(rule, GameSystem.warhammer40k11thEdition))
      }
    }

    _rules.addAll(rules)
    rules = _rules
  }

  companion object {
    //TODO it's a little dangerous to take the 'first' one that matches, can lead to cases like Guard MeQ where a single model has two generic profiles,
    // which the below doesn't account for, and picks the wrong one. Consider doing something where it checks for all profiles which begin with X,
    // so in the Guard MeQ case of 'Guardsmen' and 'Guardsman Sergeant', only one would appear as both wouldn't be of the form X [0-9]

    // Checks if profileName is like someDamageTable 1|2|3|4 or if it is the damage table itself.
    // This function answers the question: 'does this profile [exist?] belong to a damage table?'
    fun profilesAreDamageTable(name: String, profiles: List<ProfileVO>): Pair<Boolean, String> {
      // With no match the result is (false, ""). The second loop runs last, so its match takes
      // precedence over the first.
      var status: Pair<Boolean, String> = Pair(first = false, second = "")
      profiles.forEach{ profile ->
        if(profile.name.contains("$name 1") || profile.name.contains("$name [1]")) {
          status = Pair(first = true, second = profile.name)
        }
      }

      profiles.forEach { profile ->
        if(profile.name.contains("${name}1")) {
          var nameOfFirstProfile = profile.name

          //BSBase only assumes the name of the first profiles for damage tables is of the form
          //'DT profile name' [N], i.e. 'Mega Gargant' [1], but in some cases that presumption can be incorrect.
          //We shall check to see if such a profile exists prior to setting it.
          profiles.firstOrNull {
            // A profile named exactly like the selection is preferred as the table's first entry.
            it.name == name
          }?.let { nonNumberedProfile ->
            nameOfFirstProfile = nonNumberedProfile.name
          }

          status = Pair(first = true, second = nameOfFirstProfile)
        }
      }
      return status
    }
  }
}
