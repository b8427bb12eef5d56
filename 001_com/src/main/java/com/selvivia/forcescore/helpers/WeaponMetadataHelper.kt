/*
 * Turns weapon objects from several game-system model families into one WeaponMetadata holding
 * range, ability strings, a melee flag and an optional type label. extractMetadata picks a private
 * extractor by runtime type, and each extractor reads that family's own fields. Most extractors
 * split comma-separated text, trim each piece and drop blanks. The object keeps no state, so calls
 * may come in any order.
 */
package com.selvivia.forcescore.helpers

import androidx.compose.runtime.internal.StabilityInferred

import com.selvivia.forcesmodels.killteam2e.KTWeapon
import com.selvivia.forcesmodels.warcry.WCWeapon
import com.selvivia.forcesmodels.warhammer40k.W40kWeapon
import com.selvivia.forcesmodels.warhammer40k9e.W40k9eWeapon
import com.selvivia.forcesmodels.warhammer40k9e.W40k9eWeaponType
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSAttack
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eAttack
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eWeapon
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eWeaponType
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eWeapon
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eWeaponType
import com.selvivia.forcesmodels.warhammertheoldworld.WTOWWeapon

@StabilityInferred(parameters = 1)
object WeaponMetadataHelper {

    /**
     * Branches are tested top to bottom, so WAOS4eAttack is checked before WAOSAttack. Any
     * unrecognized object, including an unrelated type, gets a metadata with no range, no
     * abilities, not melee and no label.
     */
    fun extractMetadata(weapon: Any): WeaponMetadata {
        return when (weapon) {
            is WAOS4eAttack -> extractFromAoS4e(weapon)
            is WAOSAttack -> extractFromAoS(weapon)
            is W40kWeapon -> extractFrom40k(weapon)
            is W40k9eWeapon -> extractFrom40k9e(weapon)
            is WHH2eWeapon -> extractFromHH2e(weapon)
            is WHH3eWeapon -> extractFromHH3e(weapon)
            is WTOWWeapon -> extractFromOldWorld(weapon)
            is KTWeapon -> extractFromKillTeam(weapon)
            is WCWeapon -> extractFromWarcry(weapon)
            else -> WeaponMetadata(
                range = null,
                abilities = emptyList(),
                isMelee = false,
                weaponTypeLabel = null
            )
        }
    }

    private fun extractFromAoS4e(attack: WAOS4eAttack): WeaponMetadata {
        val range = attack.range.ifBlank { null }
        val abilities = attack.abilitiesList().filter { it.isNotBlank() }
        // An empty range or "melee" in any case counts as melee. A range of only spaces yields a
        // null range but isMelee false, since isEmpty is stricter than ifBlank.
        val isMelee = attack.range.isEmpty() || attack.range.equals("melee", ignoreCase = true)
        return WeaponMetadata(
            range = range,
            abilities = abilities,
            isMelee = isMelee,
            weaponTypeLabel = null
        )
    }

    /**
     * Has the same range and melee rules as the 4e attack, but never reports abilities.
     */
    private fun extractFromAoS(attack: WAOSAttack): WeaponMetadata {
        val range = attack.range.ifBlank { null }
        val isMelee = attack.range.isEmpty() || attack.range.equals("melee", ignoreCase = true)
        return WeaponMetadata(
            range = range,
            abilities = emptyList(),
            isMelee = isMelee,
            weaponTypeLabel = null
        )
    }

    private fun extractFrom40k(weapon: W40kWeapon): WeaponMetadata {
        // Keywords are comma-separated and may be bracketed, e.g. "[Assault], Heavy, -" becomes
        // ["Assault", "Heavy"], with "-" dropped as a placeholder.
        val abilities = weapon.keywords.split(",")
            .map { it.trim().removeSurrounding("[", "]") }
            .filter { it.isNotBlank() && it != "-" }
        return WeaponMetadata(
            range = weapon.range,
            abilities = abilities,
            isMelee = weapon.isMelee,
            weaponTypeLabel = if (weapon.isMelee) "Melee" else "Ranged"
        )
    }

    private fun extractFrom40k9e(weapon: W40k9eWeapon): WeaponMetadata {
        val abilities = mutableListOf<String>()
        // The classification name goes in as the first ability unless it is Unknown or Melee. The
        // parsed ability text follows it.
        if (weapon.classification != W40k9eWeaponType.Unknown && weapon.classification != W40k9eWeaponType.Melee) {
            abilities += weapon.classification.name
        }
        if (weapon.abilities.isNotBlank()) {
            abilities += weapon.abilities.split(",")
                .map { it.trim() }
                .filter { it.isNotBlank() }
        }
        // An Unknown classification gives a null label, while Melee both sets isMelee and becomes
        // the label.
        return WeaponMetadata(
            range = weapon.range,
            abilities = abilities,
            isMelee = weapon.classification == W40k9eWeaponType.Melee,
            weaponTypeLabel = weapon.classification.name.takeIf { it != "Unknown" }
        )
    }

    /**
     * The type here is a string, so melee is found by comparing it to the Melee enum's
     * battleScribeType() text, and the raw string also serves as the label.
     */
    private fun extractFromHH2e(weapon: WHH2eWeapon): WeaponMetadata =
        WeaponMetadata(
            range = weapon.range,
            abilities = emptyList(),
            isMelee = weapon.type == WHH2eWeaponType.Melee.battleScribeType(),
            weaponTypeLabel = weapon.type
        )

    private fun extractFromHH3e(weapon: WHH3eWeapon): WeaponMetadata {
        val abilities = mutableListOf<String>()
        // Special rules come first and traits after, in source order. Duplicates across the two
        // lists are kept.
        if (weapon.specialRules.isNotBlank()) {
            abilities += weapon.specialRules.split(",")
                .map { it.trim() }
                .filter { it.isNotBlank() }
        }
        if (weapon.traits.isNotBlank()) {
            abilities += weapon.traits.split(",")
                .map { it.trim() }
                .filter { it.isNotBlank() }
        }
        return WeaponMetadata(
            range = weapon.range,
            abilities = abilities,
            isMelee = weapon.weaponType == WHH3eWeaponType.Melee,
            weaponTypeLabel = weapon.weaponType.name
        )
    }

    private fun extractFromOldWorld(weapon: WTOWWeapon): WeaponMetadata {
        val abilities = mutableListOf<String>()
        if (weapon.specialRules.isNotBlank()) {
            abilities += weapon.specialRules.split(",")
                .map { it.trim() }
                .filter { it.isNotBlank() }
        }
        // Notes are added as one whole entry after the special rules, without comma splitting.
        if (weapon.notes.isNotBlank()) {
            abilities += weapon.notes.trim()
        }
        return WeaponMetadata(
            range = weapon.range.ifBlank { null },
            abilities = abilities,
            isMelee = weapon.isMelee(),
            weaponTypeLabel = if (weapon.isMelee()) "Melee" else "Ranged"
        )
    }

    private fun extractFromKillTeam(weapon: KTWeapon): WeaponMetadata {
        val abilities = mutableListOf<String>()
        if (weapon.specialRules.isNotBlank()) {
            abilities += weapon.specialRules.split(",")
                .map { it.trim() }
                .filter { it.isNotBlank() }
        }
        // The critical-hit text is appended last as a single "Crit: "-prefixed entry.
        if (weapon.criticalHitsRules.isNotBlank()) {
            abilities += "Crit: ${weapon.criticalHitsRules.trim()}"
        }
        // Range is always null for this family.
        return WeaponMetadata(
            range = null,
            abilities = abilities,
            isMelee = weapon.melee,
            weaponTypeLabel = if (weapon.melee) "Melee" else "Ranged"
        )
    }

    private fun extractFromWarcry(weapon: WCWeapon): WeaponMetadata {
        // A blank range or "-" marks melee. For example, range "3" gives isMelee false, label
        // "Ranged" and range "3", while "-" gives range null and label "Melee".
        val isRanged = weapon.range.isNotBlank() && weapon.range != "-"
        return WeaponMetadata(
            range = weapon.range.takeIf { it.isNotBlank() && it != "-" },
            abilities = emptyList(),
            isMelee = !isRanged,
            weaponTypeLabel = if (isRanged) "Ranged" else "Melee"
        )
    }
}
