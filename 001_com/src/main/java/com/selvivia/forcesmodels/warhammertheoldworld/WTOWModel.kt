/*
 * Turns one parsed selection into a tree of models. The constructor makes a single pass over the
 * selection's profiles and sorts each by its type name into a stat profile, a base size, a weapon,
 * a special rule or a spell. It then copies the category names as keywords and builds a child
 * model for each nested selection that is a mount or a model. Id, name and count are read from the
 * selection each time they are accessed. The lists are filled only while the object is constructed
 * and are exposed as read-only views.
 */
package com.selvivia.forcesmodels.warhammertheoldworld

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.Keys

class WTOWModel(val selection : SelectionVO)
{
    val id : String
        get() { return selection.id }
    val name : String
        get() { return selection.name }
    /**
     * A missing or non-integer number such as "" or "2.5" gives 1, while "3" gives 3.
     */
    val count : Int
        get() { return selection.number.toIntOrNull() ?: 1 }

    /**
     * Each matching profile replaces the previous one, so when several model profiles exist, the
     * last one in the list wins.
     */
    var modelProfile : WTOWModelProfile? = null
    /**
     * A later base profile that lacks the size characteristic resets this value to null.
     */
    var baseSize : String? = null

    private val weaponList = arrayListOf<WTOWWeapon>()
    val weapons : List<WTOWWeapon>
        get() { return weaponList }

    private val abilityList = arrayListOf<WTOWAbility>()
    val abilities : List<WTOWAbility>
        get() { return abilityList }

    private val upgradeList = arrayListOf<WTOWUpgrade>()
    val upgrades : List<WTOWUpgrade>
        get() { return upgradeList }

    private val spellList = arrayListOf<WTOWSpell>()
    val spells : List<WTOWSpell>
        get() { return spellList }

    private val keywordList = arrayListOf<String>()
    val keywords : List<String>
        get() { return keywordList }

    private val ruleList = arrayListOf<Any>()
    val rules : List<Any>
        get() { return ruleList }

    private val subModelList = arrayListOf<WTOWModel>()
    val subModels : List<WTOWModel>
        get() { return subModelList }

    init
    {
        // A null profile list leaves everything empty, and a profile whose type matches none of
        // the five keys is dropped.
        selection.profiles?.let {

            for (profile in it)
            {
                if (profile.typeName == Keys.WarhammerTheOldWorld.Profiles.modelKey)
                {
                    modelProfile = WTOWModelProfile(profile)
                }
                else if (profile.typeName == Keys.WarhammerTheOldWorld.Profiles.baseKey)
                {
                    baseSize = profile.characteristics?.firstOrNull { it.name == Keys.WarhammerTheOldWorld.Characteristics.baseSizeKey }?.value()
                }
                else if (profile.typeName == Keys.WarhammerTheOldWorld.Profiles.weaponKey)
                {
                    weaponList.add(WTOWWeapon(profile))
                }
                else if (profile.typeName == Keys.WarhammerTheOldWorld.Profiles.specialRuleKey)
                {
                    abilityList.add(WTOWAbility(profile))
                }
                else if (profile.typeName == Keys.WarhammerTheOldWorld.Profiles.spellKey)
                {
                    spellList.add(WTOWSpell(profile))
                }
            }
        }

        selection.categories?.let {
            for (category in it)
            {
                // Names are added in the selection's order, and duplicates are kept.
                keywordList.add(category.name)
            }
        }

        // Mounts and nested models both become sub models
        selection.selections?.let {
            // Children are matched on the selection's type rather than a profile type name. Any
            // other child type is ignored.
            for (selSelection in it)
            {
                if (selSelection.type == Keys.WarhammerTheOldWorld.Selections.mountKey)
                {
                    // Each child runs this same constructor, so nested selections of any depth are
                    // built depth-first.
                    val mount : WTOWModel = WTOWModel(selSelection)

                    mount.count

                    subModelList.add(mount)
                }
                else if (selSelection.type == Keys.WarhammerTheOldWorld.Selections.modelKey)
                {
                    val subModel : WTOWModel = WTOWModel(selSelection)

                    subModelList.add(subModel)
                }
            }
        }
    }
}
