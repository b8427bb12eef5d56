package com.selvivia.forcesmodels.helpers

import com.selvivia.forcesmodels.GameSystem
import kotlinx.serialization.Serializable

open class NameGeneratorHelper {

    companion object {

        /**
         * Built on first access and then reused. The public constructor still allows other
         * instances.
         */
        val shared: NameGeneratorHelper by lazy { NameGeneratorHelper() }
    }

    /**
     * Every property lacks a default, so decoding fails if any game-system key is missing from the
     * name file.
     */
    @Serializable
    data class NameFile(
        val warhammer40K: Warhammer40KNames,
        val battlefleetGothic: BattlefleetGothicNames,
        val adeptusTitanicus: AdeptusTitanicusNames,
        val middleEarth: MiddleEarthNames,
        val ageOfSigmar: AgeOfSigmarNames,
        val universal: UniversalNames
    )

    enum class NameCategory (val displayName: String) {
        // Warhammer 40K
        tau("Tau"),
        eldar("Eldar"),
        imperial("Imperial"),
        mechanicum("Mechanicum"),
        squat("Squat"),
        ork("Ork"),
        necron("Necron"),
        sistersOfBattle("Sisters of Battle"),
        tyranid("Tyranid"),

        citiesOfSigmar("Cities of Sigmar"),
        stormcastEternal("Stormcast Eternal"),
        soulblightGravelords("Soulblight Gravelords"),
        orruk("Orruk"),
        seraphon("Seraphon"),
        megaGargant("Mega-Gargant"),
        ossiarchBonereapers("Ossiarch Bonereapers"),
        lizardmen("Lizardmen"),
        orcs("Orcs"),

        // Chaos
        daemon("Chaos Daemon"),
        nurgle("Nurgle"),
        khorne("Khorne"),
        slaanesh("Slaanesh"),
        tzeentch("Tzeentch"),

        loyalist("Loyalist"),

        // Middle Earth
        orc("Orc"),
        hobbit("Hobbit"),
        dwarf("Dwarf"),
        rohan("Rohan"),
        gondor("Gondor");

        /**
         * Only these categories report as gendered. A new category is ungendered unless it is
         * added here.
         */
        fun isGendered(): Boolean {
            return this == citiesOfSigmar || this == stormcastEternal ||
                this == soulblightGravelords || this == nurgle || this == khorne ||
                this == hobbit || this == slaanesh || this == rohan || this == gondor
        }

        fun displayName(): String {
            return displayName
        }

        companion object {
            fun scienceFantasyCategories(): List<NameCategory> =
                    listOf(daemon, eldar, imperial, khorne, necron, nurgle, mechanicum, ork, sistersOfBattle, squat, slaanesh, tau, tzeentch, tyranid)

            fun highFantasyCategories(): List<NameCategory> =
                    listOf(citiesOfSigmar, daemon, khorne, nurgle, megaGargant, orruk, ossiarchBonereapers, seraphon, slaanesh, soulblightGravelords, stormcastEternal, tzeentch)

            fun lowFantasyCategories(): List<NameCategory> =
                    listOf(daemon, khorne, lizardmen, nurgle, orcs, slaanesh, tzeentch)

            fun fantasyCategories(): List<NameCategory> =
                    listOf(dwarf, gondor, hobbit, orc, rohan)

            /**
             * The vehicle and starship lists both hold only loyalist.
             */
            fun scienceFantasyVehicleCategories(): List<NameCategory>  =
                    listOf(loyalist)

            fun scienceFantasyStarshipCategories(): List<NameCategory>  =
                    listOf(loyalist)

            fun forGameSystem(gs: GameSystem): List<NameCategory> =
                when {
                    gs.isScienceFantasy() -> scienceFantasyCategories()
                    gs.isHighFantasy() -> highFantasyCategories()
                    gs.isLowFantasy() -> lowFantasyCategories()
                    // Games Workshop fantasy systems are left to the two branches above. Only
                    // other fantasy systems get the Middle Earth categories.
                    gs.isFantasy() && !gs.isGamesWorkshopIP() -> fantasyCategories()
                    gs.isScienceFantasyVehicle() -> scienceFantasyVehicleCategories()
                    gs.isScienceFantasySpaceship() -> scienceFantasyStarshipCategories()
                    else -> listOf()
                }
        }
    }

}
