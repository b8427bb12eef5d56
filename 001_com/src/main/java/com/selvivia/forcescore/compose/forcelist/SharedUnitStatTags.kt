/*
 * Builds the list of icon-and-value stat tags for one unit, keeping only the stats whose preview
 * toggle is on for the unit's game system. unitStatTags runs a series of safe casts, one per unit
 * model type. Each block that matches asks SettingsRepository about each stat it knows, passing a
 * game system and a string key, and appends a StatTagData for every stat that is enabled.
 * Battlefleet Gothic values go through the private statValue helper, which merges one stat across
 * all of a unit's models into a single string. The only shared state is the local result list, so
 * the output order is the order of the blocks and of the checks inside each block.
 */
package com.selvivia.forcescore.compose.forcelist

import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.adeptustitanicus.ATUnit
import com.selvivia.forcesmodels.aeronauticaimperialis.AIUnit
import com.selvivia.forcesmodels.battlefleetgothic.BFGModel
import com.selvivia.forcesmodels.battlefleetgothic.BFGUnit
import com.selvivia.forcesmodels.bloodbowl.BBUnit
import com.selvivia.forcesmodels.killteam2e.KT2eUnit
import com.selvivia.forcesmodels.killteam3e.KT3eUnit
import com.selvivia.forcesmodels.middleearth.MEUnit
import com.selvivia.forcesmodels.middleearth.MEWarbandUnit
import com.selvivia.forcesmodels.starcraft.SCUnit
import com.selvivia.forcesmodels.warcry.WCUnit
import com.selvivia.forcesmodels.warhammer40k.W40kUnit
import com.selvivia.forcesmodels.warhammer40k11e.W40k11eUnit
import com.selvivia.forcesmodels.warhammer40k9e.W40k9eUnit
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSUnit
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit
import com.selvivia.forcesmodels.warhammerlegionsimperialis.HHLIUnit
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eUnit
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eUnit
import com.selvivia.forcesmodels.warhammertheoldworld.WTOWUnit
import com.selvivia.forcesmodels.waroftheroihirrim.WRUnit
import com.selvivia.forcesmodels.waroftheroihirrim.WRWarbandUnit

/**
 * Returns the stat tags of a unit whose preview is enabled in Settings for its game system.
 */
fun unitStatTags(unit: GenericUnit, settingsRepository: SettingsRepository): List<StatTagData> {
    // Collects tags in insertion order. The blocks below are independent `as?` checks, not a
    // `when`, so a unit that matches several of these types gets tags from every block it matches.
    val stats = mutableListOf<StatTagData>()

    (unit as? WCUnit)?.apply {
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warcry, "Wounds")) {
            // Icons are shared across stats and systems. SHIELD stands for toughness, armour and
            // armour value, and WOUNDS for wounds, structure, scale and HP. A tag's icon therefore
            // does not identify which stat it shows.
            stats += StatTagData(StatIcons.WOUNDS, wounds)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warcry, "Movement")) {
            stats += StatTagData(StatIcons.MOVEMENT, movement)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warcry, "Toughness")) {
            stats += StatTagData(StatIcons.SHIELD, toughness)
        }
    }

    (unit as? BBUnit)?.apply {
        if (settingsRepository.isStatPreviewEnabled(GameSystem.bloodBowl, "Movement")) {
            stats += StatTagData(StatIcons.MOVEMENT, movement)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.bloodBowl, "Strength")) {
            stats += StatTagData(StatIcons.STRENGTH, strength)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.bloodBowl, "Agility")) {
            stats += StatTagData(StatIcons.PARKOUR, agility)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.bloodBowl, "Passing")) {
            stats += StatTagData(StatIcons.FOOTBALL, passing)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.bloodBowl, "ArmourValue")) {
            stats += StatTagData(StatIcons.SHIELD, armourValue)
        }
    }

    (unit as? KT2eUnit)?.apply {
        if (settingsRepository.isStatPreviewEnabled(GameSystem.killTeam2ndEdition, "Wounds")) {
            stats += StatTagData(StatIcons.WOUNDS, wounds)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.killTeam2ndEdition, "Movement")) {
            stats += StatTagData(StatIcons.MOVEMENT, movement)
        }
    }

    (unit as? KT3eUnit)?.apply {
        if (settingsRepository.isStatPreviewEnabled(GameSystem.killTeam3rdEdition, "Wounds")) {
            stats += StatTagData(StatIcons.WOUNDS, wounds)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.killTeam3rdEdition, "Movement")) {
            stats += StatTagData(StatIcons.MOVEMENT, movement)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.killTeam3rdEdition, "Save")) {
            stats += StatTagData(StatIcons.SAVE, save)
        }
    }

    (unit as? MEUnit)?.apply {
        if (settingsRepository.isStatPreviewEnabled(GameSystem.middleEarth, "Wounds")) {
            stats += StatTagData(StatIcons.WOUNDS, wounds)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.middleEarth, "Movement")) {
            stats += StatTagData(StatIcons.MOVEMENT, movement)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.middleEarth, "Might")) {
            stats += StatTagData(StatIcons.KATANA, might)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.middleEarth, "Will")) {
            stats += StatTagData(StatIcons.MEDITATION, will)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.middleEarth, "Fate")) {
            stats += StatTagData(StatIcons.CRESCENT_MOON, fate)
        }
    }

    (unit as? MEWarbandUnit)?.apply {
        if (settingsRepository.isStatPreviewEnabled(GameSystem.middleEarth, "Wounds")) {
            stats += StatTagData(StatIcons.WOUNDS, wounds)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.middleEarth, "Movement")) {
            stats += StatTagData(StatIcons.MOVEMENT, movement)
        }
    }

    (unit as? WRUnit)?.apply {
        if (settingsRepository.isStatPreviewEnabled(GameSystem.middleEarthWarOfTheRohirrim, "Wounds")) {
            stats += StatTagData(StatIcons.WOUNDS, wounds)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.middleEarthWarOfTheRohirrim, "Movement")) {
            stats += StatTagData(StatIcons.MOVEMENT, movement)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.middleEarthWarOfTheRohirrim, "Might")) {
            stats += StatTagData(StatIcons.KATANA, might)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.middleEarthWarOfTheRohirrim, "Will")) {
            stats += StatTagData(StatIcons.MEDITATION, will)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.middleEarthWarOfTheRohirrim, "Fate")) {
            stats += StatTagData(StatIcons.CRESCENT_MOON, fate)
        }
    }

    (unit as? WRWarbandUnit)?.apply {
        if (settingsRepository.isStatPreviewEnabled(GameSystem.middleEarthWarOfTheRohirrim, "Wounds")) {
            stats += StatTagData(StatIcons.WOUNDS, wounds)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.middleEarthWarOfTheRohirrim, "Movement")) {
            stats += StatTagData(StatIcons.MOVEMENT, movement)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.middleEarthWarOfTheRohirrim, "Might")) {
            stats += StatTagData(StatIcons.KATANA, might)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.middleEarthWarOfTheRohirrim, "Will")) {
            stats += StatTagData(StatIcons.MEDITATION, will)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.middleEarthWarOfTheRohirrim, "Fate")) {
            stats += StatTagData(StatIcons.CRESCENT_MOON, fate)
        }
    }

    (unit as? WAOSUnit)?.apply {
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerAgeOfSigmar, "Wounds")) {
            stats += StatTagData(StatIcons.WOUNDS, wounds)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerAgeOfSigmar, "Movement")) {
            stats += StatTagData(StatIcons.MOVEMENT, movement)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerAgeOfSigmar, "Save")) {
            stats += StatTagData(StatIcons.SAVE, save)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerAgeOfSigmar, "Bravery")) {
            stats += StatTagData(StatIcons.LEADERSHIP, bravery)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerAgeOfSigmar, "Spells")) {
            // A non-null castUnbinds already implies that wizard is non-null. A unit with no
            // wizard, or a wizard with no value, adds nothing even when "Spells" is enabled.
            val castUnbinds = wizard?.castUnbinds
            if (wizard != null && castUnbinds != null) {
                stats += StatTagData(StatIcons.MAGE_STAFF, castUnbinds)
            }
        }
    }

    (unit as? WAOS4eUnit)?.apply {
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerAgeOfSigmar4thEdition, "Wounds")) {
            stats += StatTagData(StatIcons.WOUNDS, wounds)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerAgeOfSigmar4thEdition, "Movement")) {
            stats += StatTagData(StatIcons.MOVEMENT, movement)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerAgeOfSigmar4thEdition, "Save")) {
            stats += StatTagData(StatIcons.SAVE, save)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerAgeOfSigmar4thEdition, "Control")) {
            stats += StatTagData(StatIcons.FLAG, control)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerAgeOfSigmar4thEdition, "Ward")) {
            // wardSave() may return null, and in that case no Ward tag is added, so an enabled
            // toggle does not guarantee a tag.
            val wardSave = wardSave()
            if (wardSave != null) {
                stats += StatTagData(StatIcons.WARD, wardSave)
            }
        }
    }

    (unit as? WHH2eUnit)?.apply {
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheHorusHeresy2ndEdition, "Wounds")) {
            stats += StatTagData(StatIcons.WOUNDS, woundsSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheHorusHeresy2ndEdition, "Movement")) {
            stats += StatTagData(StatIcons.MOVEMENT, movementSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheHorusHeresy2ndEdition, "Toughness")) {
            stats += StatTagData(StatIcons.SHIELD, toughnessSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheHorusHeresy2ndEdition, "Save")) {
            stats += StatTagData(StatIcons.SAVE, saveSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheHorusHeresy2ndEdition, "Leadership")) {
            stats += StatTagData(StatIcons.LEADERSHIP, leadershipSummary())
        }
    }

    (unit as? WHH3eUnit)?.apply {
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheHorusHeresy3rdEdition, "Wounds")) {
            stats += StatTagData(StatIcons.WOUNDS, woundsSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheHorusHeresy3rdEdition, "Movement")) {
            stats += StatTagData(StatIcons.MOVEMENT, movementSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheHorusHeresy3rdEdition, "Toughness")) {
            stats += StatTagData(StatIcons.SHIELD, toughnessSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheHorusHeresy3rdEdition, "Save")) {
            stats += StatTagData(StatIcons.SAVE, saveSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheHorusHeresy3rdEdition, "Leadership")) {
            stats += StatTagData(StatIcons.LEADERSHIP, leadershipSummary())
        }
    }

    (unit as? W40k9eUnit)?.apply {
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammer40k9thEdition, "Wounds")) {
            stats += StatTagData(StatIcons.WOUNDS, woundsSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammer40k9thEdition, "Movement")) {
            stats += StatTagData(StatIcons.MOVEMENT, movementSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammer40k9thEdition, "Toughness")) {
            stats += StatTagData(StatIcons.SHIELD, toughnessSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammer40k9thEdition, "Save")) {
            stats += StatTagData(StatIcons.SAVE, saveSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammer40k9thEdition, "Leadership")) {
            stats += StatTagData(StatIcons.LEADERSHIP, leadershipSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammer40k9thEdition, "PsychicPowers")) {
            // The tag needs a non-null cast value, and a non-null cast implies a psyker is
            // present.
            val cast = psyker?.cast
            if (psyker != null && cast != null) {
                val deny = psyker?.deny
                // With deny present, the two values are joined with a slash, so cast 2 and deny 1
                // give "2/1". Without deny, the cast value is passed through on its own.
                val psycheRating = if (deny != null) "$cast/$deny" else cast
                stats += StatTagData(StatIcons.MAGE_STAFF, psycheRating)
            }
        }
    }

    (unit as? W40kUnit)?.apply {
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammer40k10thEdition, "Wounds")) {
            stats += StatTagData(StatIcons.WOUNDS, woundsSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammer40k10thEdition, "Movement")) {
            stats += StatTagData(StatIcons.MOVEMENT, movementSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammer40k10thEdition, "Toughness")) {
            stats += StatTagData(StatIcons.SHIELD, toughnessSummary())
        }
        // The invulnerable save has no toggle of its own. It is added right after the normal save,
        // only when "Save" is on and the summary is non-null.
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammer40k10thEdition, "Save")) {
            stats += StatTagData(StatIcons.SAVE, saveSummary())
            val invulnSave = invulnerableSaveSummary()
            if (invulnSave != null) {
                stats += StatTagData(StatIcons.LINK, invulnSave)
            }
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammer40k10thEdition, "Leadership")) {
            stats += StatTagData(StatIcons.LEADERSHIP, leadershipSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammer40k10thEdition, "ObjectiveControl")) {
            stats += StatTagData(StatIcons.FLAG, objectiveControlSummary())
        }
        // The type test comes first in the condition, so the settings lookup runs only for
        // W40k11eUnit instances.
        if (this is W40k11eUnit &&
            settingsRepository.isStatPreviewEnabled(GameSystem.warhammer40k11thEdition, "FeelNoPain")) {
            // A null summary means no tag, even when "FeelNoPain" is enabled.
            val feelNoPain = feelNoPainSummary()
            if (feelNoPain != null) {
                stats += StatTagData(StatIcons.HEALTH_CROSS, feelNoPain)
            }
        }
    }

    (unit as? WTOWUnit)?.apply {
        // Only the first model profile is shown, even for a unit with several profiles. When the
        // list is empty, none of the toggles below is read and the block adds nothing.
        val firstProfile = allModelProfiles.firstOrNull()
        if (firstProfile != null) {
            // Weapon skill reuses the KATANA icon that the Middle-earth blocks use for Might.
            if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheOldWorld, "Movement")) {
                stats += StatTagData(StatIcons.MOVEMENT, firstProfile.movement)
            }
            if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheOldWorld, "WeaponSkill")) {
                stats += StatTagData(StatIcons.KATANA, firstProfile.weaponSkill)
            }
            if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheOldWorld, "BallisticSkill")) {
                stats += StatTagData(StatIcons.TARGET, firstProfile.ballisticSkill)
            }
            if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheOldWorld, "Strength")) {
                stats += StatTagData(StatIcons.STRENGTH, firstProfile.strength)
            }
            if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheOldWorld, "Toughness")) {
                stats += StatTagData(StatIcons.SHIELD, firstProfile.toughness)
            }
            if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheOldWorld, "Wounds")) {
                stats += StatTagData(StatIcons.WOUNDS, firstProfile.wounds)
            }
            if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheOldWorld, "Initiative")) {
                stats += StatTagData(StatIcons.CLOCK, firstProfile.initiative)
            }
            if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerTheOldWorld, "Leadership")) {
                stats += StatTagData(StatIcons.LEADERSHIP, firstProfile.leadership)
            }
        }
    }

    (unit as? AIUnit)?.apply {
        if (settingsRepository.isStatPreviewEnabled(GameSystem.aeronauticaImperialis, "Structure")) {
            stats += StatTagData(StatIcons.WOUNDS, structure)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.aeronauticaImperialis, "Throttle")) {
            stats += StatTagData(StatIcons.SPEED, throttle)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.aeronauticaImperialis, "Handling")) {
            stats += StatTagData(StatIcons.U_TURN, handling)
        }
    }

    (unit as? BFGUnit)?.apply {
        // Each Battlefleet Gothic stat is merged across all models by statValue. A null result,
        // which only happens for an empty model list, skips the tag.
        if (settingsRepository.isStatPreviewEnabled(GameSystem.battlefleetGothic, "Hits")) {
            val hits = statValue(models) { it.hits }
            if (hits != null) {
                stats += StatTagData(StatIcons.LASER_BEAM, hits)
            }
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.battlefleetGothic, "Speed")) {
            val speed = statValue(models) { it.speed }
            if (speed != null) {
                stats += StatTagData(StatIcons.SPEED, speed)
            }
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.battlefleetGothic, "Armour")) {
            val armour = statValue(models) { it.armour }
            if (armour != null) {
                stats += StatTagData(StatIcons.SHIELD, armour)
            }
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.battlefleetGothic, "Shields")) {
            val shields = statValue(models) { it.shields }
            if (shields != null) {
                stats += StatTagData(StatIcons.BLUR, shields)
            }
        }
        // Turrets reuse the TARGET icon that the Old World block uses for ballistic skill.
        if (settingsRepository.isStatPreviewEnabled(GameSystem.battlefleetGothic, "Turrets")) {
            val turrets = statValue(models) { it.turrets }
            if (turrets != null) {
                stats += StatTagData(StatIcons.TARGET, turrets)
            }
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.battlefleetGothic, "Turns")) {
            val turns = statValue(models) { it.turns }
            if (turns != null) {
                stats += StatTagData(StatIcons.U_TURN, turns)
            }
        }
    }

    (unit as? ATUnit)?.apply {
        // Like the Old World block, this uses only the first engine. When engines is empty, the
        // settings lookups are skipped and no tag is added.
        val firstEngine = engines.firstOrNull()
        if (firstEngine != null) {
            if (settingsRepository.isStatPreviewEnabled(GameSystem.adeptusTitanicus, "Speed")) {
                stats += StatTagData(StatIcons.SPEED, firstEngine.speed)
            }
            if (settingsRepository.isStatPreviewEnabled(GameSystem.adeptusTitanicus, "Scale")) {
                stats += StatTagData(StatIcons.WOUNDS, firstEngine.scale)
            }
        }
    }

    (unit as? SCUnit)?.apply {
        // StarCraft shows speed with the SPEED icon and HP with the WOUNDS icon.
        if (settingsRepository.isStatPreviewEnabled(GameSystem.starcraft, "Speed")) {
            stats += StatTagData(StatIcons.SPEED, speed)
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.starcraft, "HP")) {
            stats += StatTagData(StatIcons.WOUNDS, hp)
        }
    }

    (unit as? HHLIUnit)?.apply {
        // This system's movement key is "Move", not "Movement", and it is shown with the SPEED
        // icon rather than MOVEMENT.
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerLegionsImperialis, "Move")) {
            stats += StatTagData(StatIcons.SPEED, movementSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerLegionsImperialis, "Wounds")) {
            stats += StatTagData(StatIcons.WOUNDS, woundsSummary())
        }
        if (settingsRepository.isStatPreviewEnabled(GameSystem.warhammerLegionsImperialis, "Save")) {
            stats += StatTagData(StatIcons.SAVE, saveSummary())
        }
    }

    // The list is empty when the unit matches none of the types, or when every relevant toggle is
    // off.
    return stats
}

/**
 * Reduces one string stat over all models of a Battlefleet Gothic unit to one display value.
 * Identical values collapse to one value, and different values are listed together.
 */
private fun statValue(models: List<BFGModel>, getValue: (BFGModel) -> String): String? {
    // With no models there is no value to show, so the caller receives null and skips the tag.
    if (models.isEmpty()) return null

    // toSet drops duplicates before sorting. The sort is on strings, so it is lexicographic: "10"
    // sorts before "8", and models with speeds "8" and "10" give ["10", "8"].
    val values = models.map(getValue).toSet().toList().sorted()
    // If the model values are "6", "8" and "6", the distinct sorted list is ["6", "8"] and the
    // result is "6/8". If all models agree on "6", the single value "6" is returned without a
    // separator.
    return if (values.size > 1) values.joinToString(separator = "/") else values.first()
}
