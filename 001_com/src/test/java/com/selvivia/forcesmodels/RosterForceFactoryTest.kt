/*
 * Parses roster files from the stub data, some with text swapped in to change the game system or
 * add selections. The tests check the forces, units, costs, rules and upgrades each game system's
 * model classes build from them. Most tests go from raw .ros text through RosterParser, while a
 * few build value objects directly and hand them to one model class. parseForce refuses the
 * made-up skirmish system, so tests on that roster use parseForceOrGeneric.
 */
package com.selvivia.forcesmodels

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.adeptustitanicus.ATWeapon
import com.selvivia.forcesmodels.middleearth.MEForceComponent
import com.selvivia.forcesmodels.warhammer40k4e.W40k4eUnit
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSUpgrade
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUpgrade
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eUnit
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eUnit
import com.selvivia.forcesmodels.warhammertheoldworld.WTOWUnit
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RosterForceFactoryTest {
    /**
     * The path is relative, so the tests must run from a directory that contains stubs/data.
     */
    private val content = File("stubs/data/rosters/Made-Up Warband.ros").readText()

    @Test
    fun rosterFileBecomesForcesUnitsCostsAndRules() {
        // parseForce refuses this roster's game system (see
        // unsupportedGameSystemIsRefusedUnlessGenericIsAsked), but the generic path reads it.
        val force = RosterParser.parseForceOrGeneric(content)

        assertEquals(GameSystem.generic, force.gameSystem)
        assertEquals("Made-Up Warband", force.name())
        assertEquals(listOf("Warband", "Allied Band"), force.subdivisions.map { it.effectiveName })
        // The whole roster's cost, summed across both subdivisions.
        assertEquals(135, force.primaryCost)
        val warband = force.subdivisions.first()
        assertEquals(listOf("Captain", "Guards"), warband.units.map { it.name })
        val captain = warband.units.first()
        // The custom name is kept separately, and the unit's name stays Captain.
        assertEquals("Old Brann", captain.customName)
        assertEquals("65", captain.primaryCost)
        assertEquals(listOf("Brave"), captain.rules.map { it.name })
        // The Captain's Brave rule is also expected among the warband's rules.
        assertEquals(listOf("Brave"), warband.rules.map { it.name })
        assertTrue(force.getRosterSummary().contains("Warband: 2 units"))
    }

    @Test
    fun warcryWarbandCostIsTheSumOfItsFighters() {
        // Swapping the game system name, and the Unit type for Model, makes the same roster parse
        // as a Warcry warband of fighters.
        val warcry = content.replace("Made-Up Skirmish", "Warhammer Age of Sigmar: Warcry")
            .replace("typeName=\"Unit\"", "typeName=\"Model\"")

        val warband = RosterParser.parseForce(warcry).subdivisions.first()

        // The warband's cost is expected to be the sum of its fighters' costs.
        assertEquals("65", warband.primaryCost)
    }

    @Test
    fun tenthEditionUnitWithNonNumericPowerCostShowsItAsGiven() {
        // Adds a second cost with value "-" right after the 75-point cost. The unit must show that
        // value unchanged as its secondary cost.
        val tenth = File("stubs/data/rosters/Made-Up Tenth Army.ros").readText()
            .replace("value=\"75\" />", "value=\"75\" /><cost name=\" PL\" typeId=\"mw-pl\" value=\"-\" />")

        val captain = RosterParser.parseForce(tenth).subdivisions.first().units.first { it.name == "Captain" }

        assertEquals("-", captain.secondaryCost)
    }

    @Test
    fun tenthEditionDetachmentAbilitiesBelongToTenthEdition() {
        // Fills the empty profiles of the Detachment-group selection with one Abilities profile.
        val tenth = File("stubs/data/rosters/Made-Up Tenth Army.ros").readText().replace(
            "group=\"Detachment\"><profiles />",
            "group=\"Detachment\"><profiles><profile id=\"mw-prof-hold\" name=\"Hold Fast\" hidden=\"false\" typeId=\"mw-pt-abilities\" typeName=\"Abilities\"><characteristics><characteristic name=\"Description\" typeId=\"mw-ct-desc\">Guards do not fall back.</characteristic></characteristics></profile></profiles>")

        val ability = RosterParser.parseForce(tenth).subdivisions.first().subfaction!!.abilities.single()

        assertEquals("Guards do not fall back.", ability.value)
        // The ability is tagged with the roster's game system, the 10th edition.
        assertEquals(GameSystem.warhammer40k10thEdition, ability.gameSystem)
    }

    @Test
    fun warlordUpgradeListedFirstLeavesTheUnitsLaterSelectionsParsed() {
        // A Warlord upgrade with a Warlord category. It is inserted before the Captain's other
        // selections, so it comes first among them.
        val warlord = "<selection id=\"mw-warlord\" name=\"Warlord\" entryId=\"mw-se-warlord\" number=\"1\" type=\"upgrade\">" +
            "<profiles /><selections /><rules /><categories><category id=\"mw-warlord-cat\" name=\"Warlord\" entryId=\"mw-cat-warlord\" primary=\"false\" /></categories></selection>"
        val tenth = File("stubs/data/rosters/Made-Up Tenth Army.ros").readText()
            .replace("<selection id=\"fe74cfb3", "$warlord<selection id=\"fe74cfb3")

        // The same roster is parsed once per game system by renaming the system in its text.
        val systems = listOf("Horus Heresy (2022)", "Horus Heresy 3rd Edition", "Warhammer 40,000 4th Edition")

        val captains = systems.associateWith { system ->
            val captain = RosterParser.parseForce(tenth.replace("Warhammer 40,000 10th Edition", system))
                .subdivisions.first().units.first { it.name == "Captain" }
            // Each unit class has its own upgrades list, so the type is matched before reading it.
            // Any other type yields an empty list, which fails the check.
            val upgrades = when (captain) {
                is WHH2eUnit -> captain.upgrades.map { it.name }
                is WHH3eUnit -> captain.upgrades.map { it.name }
                is W40k4eUnit -> captain.upgrades.map { it.name }
                else -> listOf()
            }
            captain.isChief to upgrades
        }

        // Each system must mark the Captain as chief and still read the Arc Pistol and Warden
        // Blade after the Warlord.
        assertEquals(systems.associateWith { true to listOf("Warlord", "Arc Pistol", "Warden Blade") }, captains)
    }

    @Test
    fun oldWorldPlainWeaponAndArmourAreNotMagicItems() {
        // A plain armour upgrade with an Armour profile that has no characteristics.
        val armour = "<selection id=\"mw-armour\" name=\"Heavy Armour\" entryId=\"mw-se-armour\" number=\"1\" type=\"upgrade\">" +
            "<profiles><profile id=\"mw-prof-armour\" name=\"Heavy Armour\" hidden=\"false\" typeId=\"mw-pt-armour\" typeName=\"Armour\"><characteristics /></profile></profiles>" +
            "<selections /><rules /><categories /></selection>"
        val oldWorld = File("stubs/data/rosters/Made-Up Tenth Army.ros").readText()
            .replace("Warhammer 40,000 10th Edition", "Warhammer The Old World")
            .replace("typeName=\"Ranged Weapons\"", "typeName=\"Weapon\"")
            .replace("<selection id=\"fe74cfb3", "$armour<selection id=\"fe74cfb3")

        val captain = RosterParser.parseForce(oldWorld).subdivisions.first().units.first { it.name == "Captain" } as WTOWUnit

        // The pistol upgrade carries its own weapon profile.
        val arcPistol = captain.upgrades.first { it.name == "Arc Pistol" }
        assertEquals(listOf("Arc Pistol"), arcPistol.weapons.map { it.name })
        // None of the three upgrades may be flagged as a magic item, magic weapon or magic armour.
        assertEquals(
            listOf("Heavy Armour" to false, "Arc Pistol" to false, "Warden Blade" to false),
            captain.upgrades.map { it.name to (it.isMagicItem || it.isMagicWeapon || it.isMagicArmour) },
        )
        assertFalse(captain.hasRelic())
    }

    @Test
    fun unsupportedGameSystemIsRefusedUnlessGenericIsAsked() {
        // The refusal message must name the game system that was not known.
        val error = assertFailsWith<Exception> { RosterParser.parseForce(content) }
        assertTrue(error.message!!.contains("Made-Up Skirmish"))
    }

    @Test
    fun titanWeaponReadsEveryCharacteristicOfItsProfile() {
        // Four characteristics, and the later ones, Damage and Limited, must be read as well.
        val characteristics = listOf("Dice" to "2", "Strength" to "8", "Damage" to "3", "Limited" to "1")
            .map { (name, value) -> CharacteristicVO(name = name, content = value) }
        val profile = ProfileVO(name = "Volcano Cannon", typeName = "Weapon", characteristics = characteristics.toTypedArray())

        val weapon = ATWeapon(SelectionVO(name = "Volcano Cannon", type = "upgrade", profiles = arrayListOf(profile)))

        assertEquals("3", weapon.damage)
        assertEquals("1", weapon.limited)
    }

    @Test
    fun middleEarthModelSelectedOnItsOwnBecomesAUnit() {
        // A Model profile selected directly on the force, with no unit selection wrapped around
        // it.
        val profile = ProfileVO(name = "Captain", typeName = "Model",
            characteristics = arrayOf(CharacteristicVO(name = "Fight", content = "4/4+")))
        // The cost name begins with a space and still counts as the primary cost.
        val captain = SelectionVO(name = "Captain", type = "model", profiles = arrayListOf(profile),
            costs = arrayListOf(CostVO(name = " Points", value = "50")), rules = arrayListOf(RuleVO(id = "r1", name = "Brave")))

        val component = MEForceComponent(ForceVO(name = "Company", selections = arrayListOf(captain)))

        assertEquals(listOf("Captain"), component.units.map { it.name })
        assertEquals("50", component.primaryCost)
        assertEquals(listOf("Brave"), component.units.first().rules.map { it.name })
    }

    @Test
    fun ageOfSigmarUpgradeKeepsEverySpellItCarries() {
        val lore = SelectionVO(name = "Lore of Embers", type = "upgrade", profiles = arrayListOf(
            ProfileVO(id = "sp-1", name = "Ember Bolt", typeName = "Spell"),
            ProfileVO(id = "sp-2", name = "Ash Veil", typeName = "Spell")))

        // Both Age of Sigmar upgrade classes keep both Spell profiles, in order.
        assertEquals(listOf("Ember Bolt", "Ash Veil"), WAOS4eUpgrade(lore).spells.map { it.name })
        assertEquals(listOf("Ember Bolt", "Ash Veil"), WAOSUpgrade(lore).spells.map { it.name })
    }
}
