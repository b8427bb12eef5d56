/*
 * Sorts an upgrade selection into roles in one pass at construction. Name and entryId decide the
 * command roles. Profile types add weapons, a spell and the magic flags. Category names can then
 * mark the upgrade as a magic item. The flags are public vars, so later code can change them after
 * init.
 */
package com.selvivia.forcesmodels.warhammertheoldworld

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.Keys

class WTOWUpgrade(val selection: SelectionVO) {
    val id: String
        get() {
            return selection.id
        }
    val name: String
        get() {
            return selection.name
        }
    /**
     * Defaults to 1 when number is not an integer.
     */
    val count: Int
        get() {
            return selection.number.toIntOrNull() ?: 1
        }
    var isMagicItem: Boolean = false
    var isGeneral: Boolean = false
    var isBSB: Boolean = false
    var isMagicWeapon: Boolean = false
    var isMagicArmour: Boolean = false
    var isCommand: Boolean = false
    val weapons: MutableList<WTOWWeapon> = mutableListOf()
    var spell: WTOWSpell? = null

    init {
        // The checks run in order and only the first match applies, so a name such as "General's
        // Battle Standard" sets isGeneral but not isBSB. Name checks ignore case, but entryId
        // checks are case-sensitive.
        if (name.contains("General", true) || selection.entryId.contains("general")) {
            isGeneral = true
            isCommand = true
        } else if (name.contains("Battle Standard", true) || name.contains("BSB", true) || selection.entryId.contains("bsb")) {
            isBSB = true
            isCommand = true
        } else if (name.contains("Champion", true) || name.contains("Musician", true) || name.contains("Standard Bearer", true)) {
            isCommand = true
        }

        // Plain weapon and armour profiles set no magic flags; a plain weapon is still kept in
        // weapons. Flags accumulate across profiles, and a later spell profile replaces an earlier
        // one.
        selection.profiles?.forEach { profile ->
            if (profile.typeName == Keys.WarhammerTheOldWorld.Profiles.weaponKey) {
                weapons.add(WTOWWeapon(profile))
            } else if (profile.typeName == Keys.WarhammerTheOldWorld.Profiles.magicWeaponsKey) {
                weapons.add(WTOWWeapon(profile))
                isMagicItem = true
                isMagicWeapon = true
            } else if (profile.typeName == Keys.WarhammerTheOldWorld.Profiles.magicArmourKey) {
                isMagicItem = true
                isMagicArmour = true
            } else if (profile.typeName == Keys.WarhammerTheOldWorld.Profiles.spellKey) {
                spell = WTOWSpell(profile)
                isMagicItem = true
            }
        }

        // Category names must match exactly and only ever set isMagicItem, never isMagicWeapon or
        // isMagicArmour.
        selection.categories?.forEach { category ->
            when (category.name) {
                "Arcane Items" -> isMagicItem = true
                "Magic Weapons" -> isMagicItem = true
                "Magic Standards" -> isMagicItem = true
                "Talismans" -> isMagicItem = true
                "Magic Armour" -> isMagicItem = true
                "Enchanted Items" -> isMagicItem = true
                "Magic Items" -> isMagicItem = true
            }
        }
    }
}
