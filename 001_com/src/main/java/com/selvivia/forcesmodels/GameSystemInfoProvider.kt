/*
 * Keeps a fixed catalogue of display details for game systems and returns the entry that matches a
 * given GameSystem. Each private val builds one GameSystemInfo from literal strings for colour,
 * edition, release year, genre and site. These are created once, when the object is first
 * accessed, and the same instance comes back on every lookup. infoForGameSystem is the only way
 * in: an exhaustive when over the enum picks the entry. A null argument and GameSystem.generic
 * both yield null, so callers must handle a missing result.
 */
package com.selvivia.forcesmodels

object GameSystemInfoProvider {
    /**
     * Entries are constructor calls with named arguments, so the order of parameters in
     * GameSystemInfo does not matter here. A new entry is unreachable until infoForGameSystem has
     * a branch that returns it.
     */
    private val adeptusTitanicusInfo = GameSystemInfo(
        colourHex = "#90427A",
        editionName = "4th Edition",
        releaseYear = "2018",
        genreDescription = "Science Fantasy, Mech Combat, Skirmish",
        officialSiteUrl = "https://www.games-workshop.com/Boxed-Games"
    )

    private val aeronauticaImperialisInfo = GameSystemInfo(
        colourHex = "#50647C",
        editionName = "2nd Edition",
        releaseYear = "2019",
        genreDescription = "Science Fantasy, Skirmish, Dogfighting",
        officialSiteUrl = "https://aeronautica-imperialis.com"
    )

    private val dropfleetCommanderInfo = GameSystemInfo(
        colourHex = "#2E7D8C",
        editionName = "2024 Edition",
        releaseYear = "2024",
        genreDescription = "Science Fiction, Orbital Fleet Combat",
        officialSiteUrl = "https://ttcombat.com/collections/dropfleet-commander"
    )

    private val bushidoInfo = GameSystemInfo(
        colourHex = "#8C2B2B",
        editionName = "Risen Sun",
        releaseYear = "2021",
        genreDescription = "Fantasy, Samurai Skirmish",
        officialSiteUrl = "https://gctstudios.com"
    )

    private val battlefleetGothicInfo = GameSystemInfo(
        colourHex = "#60667F",
        editionName = "1st Edition",
        releaseYear = "1999",
        genreDescription = "Science Fantasy, Spaceship Combat",
        officialSiteUrl = "https://en.wikipedia.org/wiki/Battlefleet_Gothic"
    )

    /**
     * This entry and the next have the same colour, genre, site and release year and differ only
     * in editionName. They are separate instances, so editing a shared value in one leaves the
     * other unchanged.
     */
    private val bloodBowlInfo = GameSystemInfo(
        colourHex = "#345CA8",
        editionName = "2nd Season Edition",
        releaseYear = "2020",
        genreDescription = "Fantasy Football, Sports Combat",
        officialSiteUrl = "https://www.bloodbowl.com"
    )

    private val bloodBowl3rdEditionInfo = GameSystemInfo(
        colourHex = "#345CA8",
        editionName = "3rd Season Edition",
        releaseYear = "2020",
        genreDescription = "Fantasy Football, Sports Combat",
        officialSiteUrl = "https://www.bloodbowl.com"
    )

    /**
     * The two entries of this family share colourHex and site but differ in edition and year, so
     * colourHex alone cannot tell them apart.
     */
    private val killTeam2ndInfo = GameSystemInfo(
        colourHex = "#D35023",
        editionName = "2nd Edition",
        releaseYear = "2021",
        genreDescription = "Science Fantasy, Skirmish",
        officialSiteUrl = "https://warhammer40000.com"
    )

    private val killTeam3rdInfo = GameSystemInfo(
        colourHex = "#D35023",
        editionName = "3rd Edition",
        releaseYear = "2024",
        genreDescription = "Science Fantasy, Skirmish",
        officialSiteUrl = "https://warhammer40000.com"
    )

    /**
     * This entry and warOfTheRohirrimInfo below share colour, genre and site, and each is reached
     * from its own enum constant.
     */
    private val middleEarthInfo = GameSystemInfo(
        colourHex = "#1E6C2F",
        editionName = "",
        releaseYear = "2018",
        genreDescription = "Fantasy Battles",
        officialSiteUrl = "https://middle-earthstrategybattlegame.com"
    )

    private val warOfTheRohirrimInfo = GameSystemInfo(
        colourHex = "#1E6C2F",
        editionName = "War of the Rohirrim",
        releaseYear = "2025",
        genreDescription = "Fantasy Battles",
        officialSiteUrl = "https://middle-earthstrategybattlegame.com"
    )

    private val warcryInfo = GameSystemInfo(
        colourHex = "#420400",
        editionName = "2nd Edition",
        releaseYear = "2022",
        genreDescription = "High Fantasy, Skirmish",
        officialSiteUrl = "https://ageofsigmar.com/games/warcry/"
    )

    /**
     * The five entries from here on share one colourHex and site. Their edition and year differ,
     * and the oldest also has a different genre text. Each is its own instance, so a change to the
     * shared colour must be repeated in all five.
     */
    private val warhammer40K2ndInfo = GameSystemInfo(
        colourHex = "#5E808F",
        editionName = "2nd Edition",
        releaseYear = "1993",
        genreDescription = "Science Fantasy, Skirmish-scale battles",
        officialSiteUrl = "https://warhammer40000.com"
    )

    private val warhammer40K4thInfo = GameSystemInfo(
        colourHex = "#5E808F",
        editionName = "4th Edition",
        releaseYear = "2004",
        genreDescription = "Science Fantasy, Massive Battle",
        officialSiteUrl = "https://warhammer40000.com"
    )

    private val warhammer40K9thInfo = GameSystemInfo(
        colourHex = "#5E808F",
        editionName = "9th Edition",
        releaseYear = "2020",
        genreDescription = "Science Fantasy, Massive Battle",
        officialSiteUrl = "https://warhammer40000.com"
    )

    private val warhammer40K10thInfo = GameSystemInfo(
        colourHex = "#5E808F",
        editionName = "10th Edition",
        releaseYear = "2023",
        genreDescription = "Science Fantasy, Massive Battle",
        officialSiteUrl = "https://warhammer40000.com"
    )

    private val warhammer40K11thInfo = GameSystemInfo(
        colourHex = "#5E808F",
        editionName = "11th Edition",
        releaseYear = "2026",
        genreDescription = "Science Fantasy, Massive Battle",
        officialSiteUrl = "https://warhammer40000.com"
    )

    /**
     * Both entries of this family share colour, genre and site and differ in edition and year.
     */
    private val warhammerAgeOfSigmarInfo = GameSystemInfo(
        colourHex = "#8F0B04",
        editionName = "3rd Edition",
        releaseYear = "2021",
        genreDescription = "High Fantasy, Massive Battle",
        officialSiteUrl = "https://ageofsigmar.com"
    )

    private val warhammerAgeOfSigmar4thInfo = GameSystemInfo(
        colourHex = "#8F0B04",
        editionName = "4th Edition",
        releaseYear = "2024",
        genreDescription = "High Fantasy, Massive Battle",
        officialSiteUrl = "https://ageofsigmar.com"
    )

    /**
     * warhammerTheOldWorldInfo, a different system, uses the same colourHex, so colour is not a
     * unique key across this catalogue.
     */
    private val warhammerArmiesProjectInfo = GameSystemInfo(
        colourHex = "#CCCC22",
        editionName = "9th Edition",
        releaseYear = "2017",
        genreDescription = "Rank and flank, Fantasy battles",
        officialSiteUrl = "http://warhammerarmiesproject.blogspot.com"
    )

    private val warhammerTheHorusHeresy2ndInfo = GameSystemInfo(
        colourHex = "#AF9F7C",
        editionName = "2nd Edition",
        releaseYear = "2022",
        genreDescription = "Science Fantasy, Massive Battle",
        officialSiteUrl = "https://thehorusheresy.com"
    )

    private val warhammerTheHorusHeresy3rdInfo = GameSystemInfo(
        colourHex = "#AF9F7C",
        editionName = "3rd Edition",
        releaseYear = "2025",
        genreDescription = "Science Fantasy, Massive Battle",
        officialSiteUrl = "https://thehorusheresy.com"
    )

    /**
     * Its site string extends the one used by the two entries above, but its colour differs from
     * theirs.
     */
    private val warhammerLegionsImperialisInfo = GameSystemInfo(
        colourHex = "#FFD700",
        editionName = "1st Edition",
        releaseYear = "2023",
        genreDescription = "Science Fantasy, Epic Battle",
        officialSiteUrl = "https://thehorusheresy.com/legions-imperialis"
    )

    private val warhammerTheOldWorldInfo = GameSystemInfo(
        colourHex = "#CCCC22",
        editionName = "1st Edition",
        releaseYear = "2024",
        genreDescription = "Rank and flank, Fantasy battles",
        officialSiteUrl = "https://theoldworld.com"
    )

    private val trenchCrusadeInfo = GameSystemInfo(
        colourHex = "#8B4513",
        editionName = "1st Edition",
        releaseYear = "2024",
        genreDescription = "Grimdark skirmish, alternate-history horror",
        officialSiteUrl = "https://www.trenchcrusade.com"
    )

    private val starcraftInfo = GameSystemInfo(
        colourHex = "#305C9E",
        editionName = "1st Edition",
        releaseYear = "2026",
        genreDescription = "Sci-fi skirmish, real-time-strategy adaptation",
        officialSiteUrl = "https://starcraft-tmg.com"
    )

    private val mordheimInfo = GameSystemInfo(
        colourHex = "#7A3A22",
        editionName = "1st Edition",
        releaseYear = "1999",
        genreDescription = "WHFB-era skirmish, warband progression",
        officialSiteUrl = "https://en.wikipedia.org/wiki/Mordheim"
    )

    /**
     * Returns the shared entry for gameSystem, or null when there is none. The when is used as an
     * expression with no else branch, so the compiler requires a branch for null and for every
     * GameSystem constant. Adding a constant to the enum therefore breaks the build here until it
     * is mapped, either to an entry or explicitly to null.
     */
    fun infoForGameSystem(gameSystem: GameSystem?): GameSystemInfo? =
        when (gameSystem) {
            // A null argument passes straight through, so callers holding an optional system can
            // call this without checking it first.
            null -> null
            GameSystem.adeptusTitanicus -> adeptusTitanicusInfo
            GameSystem.aeronauticaImperialis -> aeronauticaImperialisInfo
            GameSystem.battlefleetGothic -> battlefleetGothicInfo
            GameSystem.dropfleetCommander -> dropfleetCommanderInfo
            GameSystem.bushido -> bushidoInfo
            GameSystem.bloodBowl -> bloodBowlInfo
            GameSystem.bloodBowl3rdEdition -> bloodBowl3rdEditionInfo
            GameSystem.killTeam1stEdition -> killTeam2ndInfo
            GameSystem.killTeam2ndEdition -> killTeam2ndInfo
            GameSystem.killTeam3rdEdition -> killTeam3rdInfo
            GameSystem.middleEarth -> middleEarthInfo
            GameSystem.middleEarthWarOfTheRohirrim -> warOfTheRohirrimInfo
            GameSystem.warcry -> warcryInfo
            GameSystem.warhammer40k2ndEdition -> warhammer40K2ndInfo
            GameSystem.warhammer40k4thEdition -> warhammer40K4thInfo
            GameSystem.warhammer40k9thEdition -> warhammer40K9thInfo
            GameSystem.warhammer40k10thEdition -> warhammer40K10thInfo
            GameSystem.warhammer40k11thEdition -> warhammer40K11thInfo
            GameSystem.warhammerAgeOfSigmar -> warhammerAgeOfSigmarInfo
            GameSystem.warhammerAgeOfSigmar4thEdition -> warhammerAgeOfSigmar4thInfo
            GameSystem.warhammerArmiesProject -> warhammerArmiesProjectInfo
            GameSystem.warhammerTheHorusHeresy2ndEdition -> warhammerTheHorusHeresy2ndInfo
            GameSystem.warhammerTheHorusHeresy3rdEdition -> warhammerTheHorusHeresy3rdInfo
            GameSystem.warhammerLegionsImperialis -> warhammerLegionsImperialisInfo
            GameSystem.warhammerTheOldWorld -> warhammerTheOldWorldInfo
            GameSystem.trenchCrusade -> trenchCrusadeInfo
            GameSystem.starcraft -> starcraftInfo
            GameSystem.mordheim -> mordheimInfo
            // The generic system has no catalogue entry, and this null cannot be told apart from
            // the null returned for a null argument.
            GameSystem.generic -> null
        }
}
