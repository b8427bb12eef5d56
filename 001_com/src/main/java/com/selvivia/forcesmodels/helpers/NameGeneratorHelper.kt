package com.selvivia.forcesmodels.helpers

import com.selvivia.forcesmodels.GameSystem
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class NameGeneratorHelper(string: String? = null) {

    companion object {
        // Shared instance built lazily from the bundled names JSON
        val shared: NameGeneratorHelper by lazy {
            // Built once on first access; Kotlin's default lazy is synchronized, so concurrent
            // first callers share one parse. If the JSON is blank, data stays unset.
            val json = NameGeneratorJsonProvider.loadNamesJson()
            NameGeneratorHelper(json)
        }
    }

    enum class NameCategory {
        unknown,

        // Legions
        alpha,
        angels,

        // Fantasy
        dwarf,
        orc,
        orcs,
        elf,
        hobbit,
        rohan,
        gondor,

        // Age of Sigmar
        citiesOfSigmar,
        seraphon,
        lizardmen,
        stormcastEternal,
        soulblightGravelords,
        megaGargant,
        bloodbound,
        megaGargantOrOges,
        ossiarchBonereapers,
        orruk,

        // Warp Spawned
        daemon,
        khorne,
        slaanesh,
        tzeentch,
        nurgle,

        // Science Fantasy
        eldar,
        tau,
        imperial,
        tyranid,
        necron,
        ork,
        mechanicum,
        sistersOfBattle,
        votaan,
        squat,
    }

    enum class Gender {
        male,
        female
    }
    interface NameGeneratable {
        fun name(gender: Gender): String
    }

    var string: String? = string

    lateinit var data: NameFile

    init {
        // Parsing is skipped for null or blank input, leaving data uninitialized. Any generate
        // call then throws until string is set and parseString runs.
        if (this.string.isNullOrBlank().not()) {
            parseString()
        }
    }

    /**
     * Throws if string is null, and throws a SerializationException on malformed JSON or, with the
     * default Json config, on unknown keys.
     */
    fun parseString() {
        data = Json.decodeFromString(string!!)
    }

    private fun generateScienceFantasyName(category: NameCategory, gender: Gender): String {
        val nameList: NameGeneratable
        // Squat reads the votaan list. Categories without a branch, including unknown and votaan
        // itself, fall back to the universal ork list.
        when (category) {
            NameCategory.tau -> nameList = data.warhammer40K.tau
            NameCategory.eldar -> nameList = data.warhammer40K.eldar
            NameCategory.squat -> nameList = data.warhammer40K.votaan
            NameCategory.imperial -> nameList = data.warhammer40K.imperial
            NameCategory.sistersOfBattle -> nameList = data.warhammer40K.sistersOfBattle
            NameCategory.mechanicum -> nameList = data.warhammer40K.mechanicum
            NameCategory.ork -> nameList = data.universal.ork
            NameCategory.necron -> nameList = data.warhammer40K.necron
            NameCategory.nurgle -> nameList = data.universal.nurgle
            NameCategory.khorne -> nameList = data.universal.khorne
            NameCategory.slaanesh -> nameList = data.universal.slaanesh
            NameCategory.tzeentch -> nameList = data.universal.tzeentch
            NameCategory.daemon -> nameList = data.universal.daemon
            NameCategory.tyranid -> nameList = data.warhammer40K.tyranid
            else -> nameList = data.universal.ork
        }
        return nameList.name(gender)
    }

    private fun generateLowFantasyName(category: NameCategory, gender: Gender): String {
        val nameList: NameGeneratable
        // Orcs share the universal ork list, and lizardmen reuse the Age of Sigmar seraphon list.
        when (category) {
            NameCategory.nurgle -> nameList = data.universal.nurgle
            NameCategory.khorne -> nameList = data.universal.khorne
            NameCategory.slaanesh -> nameList = data.universal.slaanesh
            NameCategory.tzeentch -> nameList = data.universal.tzeentch
            NameCategory.daemon -> nameList = data.universal.daemon
            NameCategory.orcs -> nameList = data.universal.ork
            NameCategory.lizardmen -> nameList = data.ageOfSigmar.seraphon
            else -> nameList = data.universal.ork
        }
        return nameList.name(gender)
    }

    private fun generateHighFantasyName(category: NameCategory, gender: Gender): String {
        val nameList: NameGeneratable
        // Orruk reads the universal ork list. Unlisted categories also fall back to ork.
        when (category) {
            NameCategory.nurgle -> nameList = data.universal.nurgle
            NameCategory.khorne -> nameList = data.universal.khorne
            NameCategory.slaanesh -> nameList = data.universal.slaanesh
            NameCategory.tzeentch -> nameList = data.universal.tzeentch
            NameCategory.daemon -> nameList = data.universal.daemon
            NameCategory.citiesOfSigmar -> nameList = data.ageOfSigmar.citiesOfSigmar
            NameCategory.stormcastEternal -> nameList = data.ageOfSigmar.stormcastEternal
            NameCategory.soulblightGravelords -> nameList = data.ageOfSigmar.soulblightGravelords
            NameCategory.megaGargant -> nameList = data.ageOfSigmar.megaGargant
            NameCategory.orruk -> nameList = data.universal.ork
            NameCategory.seraphon -> nameList = data.ageOfSigmar.seraphon
            NameCategory.ossiarchBonereapers -> nameList = data.ageOfSigmar.ossiarchBonereapers
            else -> nameList = data.universal.ork
        }
        return nameList.name(gender)
    }

    private fun generateGenericFantasyName(category: NameCategory, gender: Gender): String {
        val nameList: RacialNameLists
        // Dwarf reads the warhammer40K votaan list, so that list must stay a RacialNameLists.
        // Unlisted categories fall back to hobbit.
        when (category) {
            NameCategory.hobbit -> nameList = data.middleEarth.hobbit
            NameCategory.dwarf -> nameList = data.warhammer40K.votaan
            NameCategory.orc -> nameList = data.middleEarth.orc
            NameCategory.rohan -> nameList = data.middleEarth.rohan
            NameCategory.gondor -> nameList = data.middleEarth.gondor
            else -> nameList = data.middleEarth.hobbit
        }
        return nameList.name(gender)
    }

    private fun generateScienceFantasyVehicleName(category: NameCategory, gender: Gender): String {
        val nameList: RacialNameLists
        // Both branches read the same loyalist titan list, so the category does not change the
        // result.
        when (category) {
            NameCategory.alpha -> nameList = data.adeptusTitanicus.loyalist
            else -> nameList = data.adeptusTitanicus.loyalist
        }
        return nameList.name(gender)
    }

    private fun generateScienceFantasyStarshipName(category: NameCategory, gender: Gender): String {
        val nameList: RacialNameLists
        when (category) {
            // Only alpha reads the fleet list. Every other category gets titan names from
            // adeptusTitanicus.
            NameCategory.alpha -> nameList = data.battlefleetGothic.loyalist
            else -> nameList = data.adeptusTitanicus.loyalist
        }
        return nameList.name(gender)
    }

    /**
     * Only the first matching predicate is used, so a system that is both science fantasy and a
     * vehicle gets personal names, not vehicle names. Returns an empty string when no predicate
     * matches.
     */
    fun generate(category: NameCategory, gender: Gender = Gender.male, gameSystem: GameSystem): String {
        return when {
            gameSystem.isScienceFantasy() -> generateScienceFantasyName(category = category, gender = gender)
            gameSystem.isHighFantasy() -> generateHighFantasyName(category = category, gender = gender)
            gameSystem.isLowFantasy() -> generateLowFantasyName(category = category, gender = gender)
            (gameSystem.isFantasy() && gameSystem.isGamesWorkshopIP().not()) -> generateGenericFantasyName(category = category, gender = gender)
            gameSystem.isScienceFantasyVehicle() -> generateScienceFantasyVehicleName(category, gender)
            gameSystem.isScienceFantasySpaceship() -> generateScienceFantasyStarshipName(category, gender)

            else -> ""
        }
    }

    /**
     * The JSON object must hold a loyalist key to decode.
     */
    @Serializable
    data class AdeptusTitanicusNames(val loyalist: RacialNameLists)
}
