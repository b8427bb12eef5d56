/*
 * Turns a names JSON document into random character, vehicle and starship names. The JSON is
 * decoded into the nested NameFile tree, whose leaves are RacialNameLists or FlexibleNameLists,
 * both NameGeneratable. A caller offers the categories from NameCategory.forGameSystem, then
 * passes the chosen category and a GameSystem to generate. generate checks the system's flags in a
 * fixed order, picks one per-genre method, and that method maps the category to a leaf list that
 * builds the name. Names are drawn with the standard library's random(), so each call can give a
 * different result.
 */
package com.selvivia.forcesmodels.helpers

import com.selvivia.forcesmodels.GameSystem
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The optional constructor string is the JSON text. It is decoded only when it is non-blank, so a
 * helper built with null or blank text has no data until string is set and parseString is called.
 * Until then, any generate call reaches the lateinit field and throws.
 */
class NameGeneratorHelper(string: String? = null) {

    companion object {
        // Shared instance built lazily from the bundled names JSON
        val shared: NameGeneratorHelper by lazy {
            val json = NameGeneratorJsonProvider.loadNamesJson()
            NameGeneratorHelper(json)
        }
    }

    /**
     * Each constant carries a human-readable label. The per-genre methods below use the constant
     * itself to choose which JSON list to read.
     */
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
         * Returns true for nine constants, such as rohan and khorne, and false for all others,
         * such as tau and orc.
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

            fun scienceFantasyVehicleCategories(): List<NameCategory>  =
                    listOf(loyalist)

            fun scienceFantasyStarshipCategories(): List<NameCategory>  =
                    listOf(loyalist)

            /**
             * The flags are tested in the same order as in generate, so the category list offered
             * for a system belongs to the branch generate will take. For example, a system flagged
             * both science fantasy and high fantasy gets the science fantasy list. A system with
             * no matching flag gets an empty list.
             */
            fun forGameSystem(gs: GameSystem): List<NameCategory> =
                when {
                    gs.isScienceFantasy -> scienceFantasyCategories()
                    gs.isHighFantasy -> highFantasyCategories()
                    gs.isLowFantasy -> lowFantasyCategories()
                    gs.isFantasy && !gs.isGamesWorkshopIP -> fantasyCategories()
                    gs.isScienceFantasyVehicle -> scienceFantasyVehicleCategories()
                    gs.isScienceFantasySpaceship -> scienceFantasyStarshipCategories()
                    else -> listOf()
                }
        }
    }

    enum class Gender {
        male,
        female
    }
    interface NameGeneratable {
        fun name(gender: Gender): String
    }

    /**
     * Reassigning this does not redecode it: data changes only when parseString runs.
     */
    var string: String? = string

    lateinit var data: NameFile

    init {
        if (this.string.isNullOrBlank().not()) {
            parseString()
        }
    }

    /**
     * string must be non-null here, or the !! throws. Json's default configuration fails on keys
     * that NameFile does not declare and on missing fields that have no default.
     */
    fun parseString() {
        data = Json.decodeFromString(string!!)
    }

    /**
     * Most categories read the warhammer40K section, while ork and the chaos categories read the
     * shared universal section. squat reads the votaan lists. Any category not listed falls back
     * to the universal ork list, so passing loyalist under a science fantasy system yields an ork
     * name.
     */
    private fun generateScienceFantasyName(category: NameCategory, gender: Gender): String {
        val nameList: NameGeneratable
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

    /**
     * Maps the chaos categories to the universal section. orcs uses the universal ork list, and
     * lizardmen uses the ageOfSigmar seraphon list. Unlisted categories fall back to the ork list.
     */
    private fun generateLowFantasyName(category: NameCategory, gender: Gender): String {
        val nameList: NameGeneratable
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

    /**
     * orruk shares the universal ork list. ossiarchBonereapers resolves to a FlexibleNameLists, so
     * gender has no effect for that category.
     */
    private fun generateHighFantasyName(category: NameCategory, gender: Gender): String {
        val nameList: NameGeneratable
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

    /**
     * dwarf draws from the warhammer40K votaan lists, not the middleEarth section. Unlisted
     * categories fall back to hobbit.
     */
    private fun generateGenericFantasyName(category: NameCategory, gender: Gender): String {
        val nameList: RacialNameLists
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
        when (category) {
            NameCategory.loyalist -> nameList = data.adeptusTitanicus.loyalist
            else -> nameList = data.adeptusTitanicus.loyalist
        }
        return nameList.name(gender)
    }

    /**
     * Only loyalist reads battlefleetGothic. Any other category falls back to the adeptusTitanicus
     * loyalist list.
     */
    private fun generateScienceFantasyStarshipName(category: NameCategory, gender: Gender): String {
        val nameList: RacialNameLists
        when (category) {
            NameCategory.loyalist -> nameList = data.battlefleetGothic.loyalist
            else -> nameList = data.adeptusTitanicus.loyalist
        }
        return nameList.name(gender)
    }

    /**
     * The first matching flag wins, in the same order as forGameSystem. When no flag matches, the
     * result is an empty string rather than an exception. gender defaults to male and is passed
     * through unchanged.
     */
    fun generate(category: NameCategory, gender: Gender = Gender.male, gameSystem: GameSystem): String {
        return when {
            gameSystem.isScienceFantasy -> generateScienceFantasyName(category = category, gender = gender)
            gameSystem.isHighFantasy -> generateHighFantasyName(category = category, gender = gender)
            gameSystem.isLowFantasy -> generateLowFantasyName(category = category, gender = gender)
            (gameSystem.isFantasy && gameSystem.isGamesWorkshopIP.not()) -> generateGenericFantasyName(category = category, gender = gender)
            gameSystem.isScienceFantasyVehicle -> generateScienceFantasyVehicleName(category, gender)
            gameSystem.isScienceFantasySpaceship -> generateScienceFantasyStarshipName(category, gender)

            else -> ""
        }
    }

    @Serializable
    data class AdeptusTitanicusNames(val loyalist: RacialNameLists)

    // NameGenerator data classes

    @Serializable
    data class AgeOfSigmarNames(
        val citiesOfSigmar: RacialNameLists,
        val stormcastEternal: RacialNameLists,
        val soulblightGravelords: RacialNameLists,
        val megaGargant: RacialNameLists,
        val seraphon: RacialNameLists,
        val ossiarchBonereapers: FlexibleNameLists
    )

    @Serializable
    data class BattlefleetGothicNames(val loyalist: RacialNameLists)

    // Builds random names by joining randomly picked word parts
    @Serializable
    data class FlexibleNameLists(
        val parts: List<String>,
        val numberOfNames: List<Int>,
        val partsPerName: List<Int>,
        val separators: List<String>? = null,
        val suffix: List<String>? = null
    ) : NameGeneratable {

        /**
         * The gender argument is never read. For example, numberOfNames [2], partsPerName [2],
         * parts ["gor","ash"], separators ["-"] and suffix ["!"] can yield "Gorash-Ashgor!".
         * random() throws on an empty numberOfNames, partsPerName or parts list. A picked count
         * below 1 makes its loop range empty, which adds no word or no part.
         */
        override fun name(`for`: Gender): String {
            val howMany = this.numberOfNames.random()

            // One separator is chosen per call, so every word in the name shares it. A null
            // separators list means a single space.
            val separator = this.separators?.random() ?: " "

            val names = mutableListOf<String>()

            for (idx in 1..howMany) {
                val nameParts = this.partsPerName.random()
                val nameBuilder = StringBuilder()

                for (partIdx in 1..nameParts) {
                    nameBuilder.append(this.parts.random())
                }

                // Only the first character of each joined word is upper-cased. Later parts keep
                // their JSON casing.
                names.add(nameBuilder.toString().capitalize())
            }

            var name = names.joinToString(separator)

            // The suffix is appended directly, with no separator before it.
            this.suffix?.let {
                name += it.random()
            }

            return name
        }
    }

    /**
     * Pools of first and last names for one gender, or shared across both genders when used as a
     * universal entry.
     */
    @Serializable
    data class GenderedNames(
        val first: List<String>,
        val last: List<String>
    )

    @Serializable
    data class MiddleEarthNames(
        val hobbit: RacialNameLists,
        val orc: RacialNameLists,
        val rohan: RacialNameLists,
        val gondor: RacialNameLists
    )

    /**
     * Root of the decoded JSON. All six sections are required, so text missing any of them fails
     * in parseString.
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

    /**
     * Every field is optional, but name() needs at least one first name and one last name for the
     * requested gender once the universal entry is merged in.
     */
    @Serializable
    data class RacialNameLists (
        val prefix: List<String>? = null,
        val seperators: List<String>? = null,
        val seperator: String? = null,
        val male: GenderedNames? = null,
        val female: GenderedNames? = null,
        val universal: GenderedNames? = null
    ) : NameGeneratable {

        override fun name(`for`: Gender): String {
            // Any value other than male selects the female lists.
            val genderedList = if (`for` == Gender.male) male else female

            val firstpool = ArrayList<String>()
            val lastPool = ArrayList<String>()

            // Gendered and universal entries are merged into one pool. For example, male first
            // ["Ari","Bren"] plus universal first ["Cal"] gives ["Ari","Bren","Cal"], so universal
            // names can appear for either gender.
            genderedList?.run {
                firstpool.addAll(first)
                lastPool.addAll(last)
            }

            universal?.run {
                firstpool.addAll(first)
                lastPool.addAll(last)
            }

            // random() throws NoSuchElementException when a merged pool is empty, for example when
            // both the gendered and the universal entry are null.
            val first = firstpool.random()
            val last = lastPool.random()

            val prefixes = prefix?.toMutableList()
            // The single seperator is added to the candidates rather than replacing them. With
            // seperators null and seperator "-", the choice is between " " and "-".
            val seperators = seperators?.toMutableList() ?: mutableListOf(" ")
            seperator?.run {
                seperators.add(this)
            }

            // A null or empty prefix list gives no prefix, because randomOrNull returns null for
            // an empty list.
            val prefix = prefixes?.randomOrNull()
            val seperator = seperators.random()
            // The same separator joins all parts. For example, prefix "Brother", separator " ",
            // first "Ari" and last "Vel" give "Brother Ari Vel".
            return prefix?.let {
                "$it$seperator$first$seperator$last"
            } ?: "$first$seperator$last"
        }

        inline fun <T1, T2, R> safeLet(
            p1: T1?,
            p2: T2?,
            block: (T1, T2) -> R
        ): R? {
            return if (p1 != null && p2 != null) block(p1, p2) else null
        }
    }

    /**
     * Lists shared across genres. daemon is a FlexibleNameLists, so daemon names ignore gender,
     * while the other five entries are RacialNameLists.
     */
    @Serializable
    data class UniversalNames(
            val ork: RacialNameLists,
            val nurgle: RacialNameLists,
            val khorne: RacialNameLists,
            val slaanesh: RacialNameLists,
            val tzeentch: RacialNameLists,
            val daemon: FlexibleNameLists
    )

    @Serializable
    data class Warhammer40KNames(
        val tau: RacialNameLists,
        val eldar: RacialNameLists,
        val votaan: RacialNameLists,
        val imperial: RacialNameLists,
        val mechanicum: RacialNameLists,
        val necron: RacialNameLists,
        val sistersOfBattle: RacialNameLists,
        val tyranid: RacialNameLists
    )
}
