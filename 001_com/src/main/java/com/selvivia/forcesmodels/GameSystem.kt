/*
 * Catalogues the tabletop game systems the app knows about. It derives each per-system label,
 * flag, cost name, sort-order list and support level from the constant itself, through
 * when-expressions and list-membership checks. Constants map to strings through shortName and
 * reportedName. The companion's fromShortName and fromReportedName map strings back by scanning
 * entries in declaration order, so where strings collide the first declared match wins.
 * composeCategorySortOrder and the companion's metaCategories feed composeCategoryPriority, which
 * turns a category name into a numeric rank. Nothing here holds mutable state, so each member
 * depends only on the constant and any argument passed.
 */
package com.selvivia.forcesmodels

/**
 * Each constant carries only its display name. The constant's own name is also the default
 * reportedName and the fallback key in fromReportedName, so renaming a constant changes both.
 */
enum class GameSystem(
  // Human-readable name of the game system
  val displayName: String
) {
  /**
   * Declaration order below is the order entries is searched in by both companion lookups. Where
   * several constants share a short or reported name, the one listed first is returned, so moving
   * these lines changes what those lookups yield.
   */
  adeptusTitanicus("Adeptus Titanicus"),
  aeronauticaImperialis("Aeronautica Imperialis"),
  battlefleetGothic("Battlefleet Gothic"),
  dropfleetCommander("Dropfleet Commander (2024)"),
  bushido("Bushido: Risen Sun"),
  bloodBowl("Blood Bowl"),
  /**
   * Shares "BB" with bloodBowl, which is declared above it, so fromShortName("BB") yields
   * bloodBowl and never this constant.
   */
  bloodBowl3rdEdition("Blood Bowl 3rd Edition"),
  /**
   * All three Kill Team constants give the short name "KT", so fromShortName("KT") returns this
   * one because it is declared first.
   */
  killTeam1stEdition("Kill Team 1st Edition"),
  killTeam2ndEdition("Kill Team 2nd Edition"),
  killTeam3rdEdition("Kill Team 3rd Edition"),
  middleEarth("Middle-earth Strategy Battle Game"),
  middleEarthWarOfTheRohirrim("Middle-earth Strategy Battle Game: War of the Rohirrim"),
  warcry("Warcry"),
  /**
   * First of the five constants whose short name is "W40k", so fromShortName("W40k") resolves to
   * this one.
   */
  warhammer40k2ndEdition("Warhammer 40k 2nd Edition"),
  warhammer40k4thEdition("Warhammer 40k 4th Edition"),
  warhammer40k9thEdition("Warhammer 40k 9th Edition"),
  warhammer40k10thEdition("Warhammer 40k 10th Edition"),
  warhammer40k11thEdition("Warhammer 40k 11th Edition"),
  warhammerAgeOfSigmar("Warhammer Age of Sigmar 3rd Edition"),
  warhammerAgeOfSigmar4thEdition("Warhammer Age of Sigmar 4th Edition"),
  warhammerArmiesProject("Warhammer Armies Project"),
  warhammerTheHorusHeresy2ndEdition("Warhammer The Horus Heresy 2nd Edition"),
  warhammerTheHorusHeresy3rdEdition("Warhammer The Horus Heresy 3rd Edition"),
  warhammerLegionsImperialis("Horus Heresy: Legions Imperialis"),
  warhammerTheOldWorld("Warhammer: The Old World"),
  trenchCrusade("Trench Crusade"),
  starcraft("Starcraft: The Miniature Game"),
  mordheim("Mordheim"),

  // Generic fallback for game systems not supported by this app
  generic("Unsupported Game System");

  /**
   * This when has no else branch and lists every constant, so adding a constant fails to compile
   * until it gets a short name here. Several editions share one value, for example
   * warhammerAgeOfSigmar and warhammerAgeOfSigmar4thEdition both give "AOS". The mapping is
   * therefore not one-to-one.
   */
  fun shortName(): String =
    when (this) {
    aeronauticaImperialis -> "AI"
    adeptusTitanicus -> "AT"
    battlefleetGothic -> "BFG"
    dropfleetCommander -> "DFC"
    bushido -> "Bushido"
    bloodBowl, bloodBowl3rdEdition -> "BB"
    killTeam1stEdition, killTeam2ndEdition, killTeam3rdEdition -> "KT"
    warcry -> "WC"
    warhammerTheHorusHeresy2ndEdition, warhammerTheHorusHeresy3rdEdition -> "WHH"
    warhammerLegionsImperialis -> "HHLI"
    warhammer40k2ndEdition, warhammer40k4thEdition, warhammer40k9thEdition,
    warhammer40k10thEdition, warhammer40k11thEdition -> "W40k"
    warhammerAgeOfSigmar, warhammerAgeOfSigmar4thEdition -> "AOS"
    warhammerArmiesProject -> "WAP"
    middleEarth, middleEarthWarOfTheRohirrim -> "MESBG"
    warhammerTheOldWorld -> "WTOW"
    trenchCrusade -> "TC"
    starcraft -> "SC"
    mordheim -> "MH"
    // Default to question mark
    generic -> "?"
  }

    /**
     * Edition groups map to one shared literal, and any constant not listed falls back to its
     * displayName unchanged. killTeam1stEdition is not in the Kill Team branch, so it returns its
     * full displayName, while killTeam2ndEdition and killTeam3rdEdition share the shortened
     * literal.
     */
    fun displayNameWithoutEdition(): String =
        when (this) {
            warhammer40k2ndEdition,
            warhammer40k4thEdition,
            warhammer40k9thEdition,
            warhammer40k10thEdition,
            warhammer40k11thEdition -> "Warhammer 40k"
            warhammerAgeOfSigmar,
            warhammerAgeOfSigmar4thEdition -> "Warhammer Age of Sigmar"
            warhammerTheHorusHeresy2ndEdition,
            warhammerTheHorusHeresy3rdEdition -> "Warhammer The Horus Heresy"
            bloodBowl,
            bloodBowl3rdEdition -> "Blood Bowl"
            middleEarth, middleEarthWarOfTheRohirrim -> "Middle-earth"
            killTeam2ndEdition, killTeam3rdEdition -> "Kill Team"
            dropfleetCommander -> "Dropfleet Commander"
            bushido -> "Bushido"
            else -> displayName
        }

    /**
     * Name reported for this game system. Explicit mapping for systems whose reported name
     * differs from the enum name; otherwise the enum name is used.
     */
    fun reportedName(): String =
        when (this) {
            // Only these three constants report a name that differs from their own; every other
            // constant reports its enum name, so warcry reports "warcry". fromReportedName
            // reverses this mapping.
            warhammer40k9thEdition -> "warhammer40K"
            killTeam2ndEdition -> "killTeam"
            warhammerTheHorusHeresy2ndEdition -> "warhammerTheHorusHeresy"
            else -> name
        }

    /**
     * The newer edition that supersedes this one, or null if this entry has no successor.
     */
    fun supersededBy(): GameSystem? =
        when (this) {
            // The links form chains without cycles, so following supersededBy repeatedly always
            // ends at null. For example, warhammer40k2ndEdition goes to 4th, 9th, 10th and then
            // 11th, and 11th gives null after four steps. Constants outside these chains, generic
            // included, return null at once.
            bloodBowl -> bloodBowl3rdEdition
            killTeam1stEdition -> killTeam2ndEdition
            killTeam2ndEdition -> killTeam3rdEdition
            warhammerTheHorusHeresy2ndEdition -> warhammerTheHorusHeresy3rdEdition
            warhammer40k2ndEdition -> warhammer40k4thEdition
            warhammer40k4thEdition -> warhammer40k9thEdition
            warhammer40k9thEdition -> warhammer40k10thEdition
            warhammer40k10thEdition -> warhammer40k11thEdition
            warhammerAgeOfSigmar -> warhammerAgeOfSigmar4thEdition
            else -> null
        }

    /**
     * True for bloodBowl3rdEdition alone, which is also the successor that
     * bloodBowl.supersededBy() returns.
     */
    val isDiscoveryOnlyAlias: Boolean
        get() =
            this ==
                bloodBowl3rdEdition
    /**
     * Kept as its own list rather than derived from supersededBy. warhammer40k10thEdition has a
     * successor yet is absent here, so a constant counts as legacy only when it is named in this
     * list. Each access builds a fresh list and scans it.
     */
    val isLegacyEdition: Boolean
        get() =
            this in
                listOf(
                    warhammer40k2ndEdition,
                    warhammer40k4thEdition,
                    warhammer40k9thEdition,
                    killTeam1stEdition,
                    killTeam2ndEdition,
                    warhammerAgeOfSigmar,
                    warhammerTheHorusHeresy2ndEdition,
                    bloodBowl,
                )
    /**
     * The genre flags are independent lists with no exclusivity enforced. Some constants, such as
     * generic, trenchCrusade, starcraft and killTeam1stEdition, are in none of them, while
     * bloodBowl is in both isLowFantasy and isFantasy.
     */
    val isScienceFantasy: Boolean
        get() =
            this in
                listOf(
                    warhammer40k2ndEdition,
                    warhammer40k4thEdition,
                    warhammer40k9thEdition,
                    warhammer40k10thEdition,
                    warhammer40k11thEdition,
                    killTeam2ndEdition,
                    killTeam3rdEdition,
                    aeronauticaImperialis,
                    warhammerTheHorusHeresy2ndEdition,
                    warhammerTheHorusHeresy3rdEdition,
                    warhammerLegionsImperialis,
                )

    /**
     * All three members also appear in isFantasy, but that overlap is maintained by hand in both
     * lists, not computed.
     */
    val isHighFantasy: Boolean
        get() =
            this in
                listOf(
                    warhammerAgeOfSigmar,
                    warcry,
                    warhammerAgeOfSigmar4thEdition,
                )

    /**
     * isFantasy is a separate list. Of these six constants, warhammerArmiesProject,
     * warhammerTheOldWorld and bloodBowl are also in it; bloodBowl3rdEdition, mordheim and bushido
     * are not.
     */
    val isLowFantasy: Boolean
        get() =
            this in
                listOf(
                    warhammerArmiesProject,
                    warhammerTheOldWorld,
                    bloodBowl,
                    bloodBowl3rdEdition,
                    mordheim,
                    bushido,
                )

    /**
     * Includes both middleEarth constants, which appear in neither isHighFantasy nor isLowFantasy.
     */
    val isFantasy: Boolean
        get() =
            this in
                listOf(
                    warhammerAgeOfSigmar,
                    warhammerAgeOfSigmar4thEdition,
                    warcry,
                    middleEarth,
                    middleEarthWarOfTheRohirrim,
                    bloodBowl,
                    warhammerArmiesProject,
                    warhammerTheOldWorld,
                )

    /**
     * adeptusTitanicus is flagged only here and is absent from isScienceFantasy.
     */
    val isScienceFantasyVehicle: Boolean
        get() =
            this in
                listOf(
                    adeptusTitanicus,
                )

    /**
     * Neither member is in isScienceFantasy, so battlefleetGothic and dropfleetCommander carry
     * only this flag among the genre checks.
     */
    val isScienceFantasySpaceship: Boolean
        get() =
            this in
                listOf(
                    battlefleetGothic,
                    dropfleetCommander,
                )

    /**
     * Written as exclusions, so every constant not named in this chain returns true, generic
     * included, and so would any newly added constant.
     */
    val isGamesWorkshopIP: Boolean
        get() =
            this != middleEarth && this != middleEarthWarOfTheRohirrim &&
                this != dropfleetCommander && this != bushido

    /**
     * Ten constants return true. killTeam3rdEdition and warhammerTheHorusHeresy3rdEdition are not
     * among them and fall to false, as does every unlisted constant.
     */
    fun isMathhammerSupported(): Boolean =
        when (this) {
            warhammer40k9thEdition,
            warhammer40k10thEdition,
            warhammer40k11thEdition,
            warhammerAgeOfSigmar,
            warhammerAgeOfSigmar4thEdition,
            aeronauticaImperialis,
            killTeam2ndEdition,
            warcry,
            warhammerTheHorusHeresy2ndEdition,
            battlefleetGothic,
            -> true
            else -> false
        }

    /**
     * Same two constants as isWarhammer40kMissions. The two members are written separately, so
     * changing one leaves the other unchanged.
     */
    fun supportsStratagems(): Boolean = this == warhammer40k10thEdition || this == warhammer40k11thEdition

    /**
     * Five constants return true. The trailing comma before the arrow is only Kotlin syntax and
     * does not add a branch.
     */
    val isAIGamePlanSupported: Boolean
        get() = when (this) {
            warhammer40k10thEdition,
            warhammer40k11thEdition,
            warhammerAgeOfSigmar4thEdition,
            killTeam3rdEdition,
            battlefleetGothic,
            -> true
            else -> false
        }

    val isWarhammer40kMissions: Boolean
        get() = this == warhammer40k10thEdition || this == warhammer40k11thEdition

    /**
     * Three constants share "Battle Round" and killTeam3rdEdition gets "Turning Point". Every
     * other constant, generic included, gets "Round".
     */
    fun roundLabel(): String =
        when (this) {
            killTeam3rdEdition -> "Turning Point"
            warhammer40k10thEdition, warhammer40k11thEdition -> "Battle Round"
            warhammerAgeOfSigmar4thEdition -> "Battle Round"
            else -> "Round"
        }

    /**
     * Names of configuration selections that are shown elevated for this game system.
     */
    fun elevatedConfigurationSelectionNames(): List<String> =
        when (this) {
            killTeam3rdEdition -> listOf("Game Type", "Equipment Reference", "Guardsman Orders Reference")
            warhammerTheHorusHeresy2ndEdition -> listOf("Army Size")
            warhammerTheHorusHeresy3rdEdition -> listOf("Army Size", "Allegiance")
            warhammer40k9thEdition -> listOf("Battle Size")
            // warhammer40k10thEdition and warhammer40k11thEdition share one list, so editing it
            // affects both.
            warhammer40k10thEdition, warhammer40k11thEdition -> listOf("Battle Size", "Force Disposition", "Code Chivalric", "Rituals Reference")
            // The last entry ends in ".*", written in regular-expression form unlike the other
            // plain names in these lists.
            warhammerAgeOfSigmar4thEdition -> listOf("Battle Size", "Realm of Battle", "Battle Tactic Cards", "Battle Traits: .*")
            trenchCrusade -> listOf("Noble Hierarchy", "Seven Deadly Sins", "Warband Variant")
            starcraft -> listOf("Mission Card", "Deployment Maps")
            else -> emptyList()
        }

    /**
     * Defaults to "Points" for every unlisted constant, generic included, so unlike the secondary
     * and tertiary cost names it never returns null.
     */
    fun primaryCostName(): String =
        when (this) {
            killTeam2ndEdition -> "EP"
            trenchCrusade -> "Ducats"
            starcraft -> "Minerals"
            mordheim -> "gc"
            bushido -> "Rice"
            else -> "Points"
        }
    /**
     * Unlisted constants get null rather than a default, so callers need a null check here, unlike
     * with primaryCostName.
     */
    fun secondaryCostName(): String? = when (this) {
        warhammer40k9thEdition -> "Power"
        warhammer40k11thEdition -> "Detachment Points"
        warhammerAgeOfSigmar4thEdition -> "Destiny Points"
        trenchCrusade -> "Glory Points"
        starcraft -> "Gas"
        mordheim -> "Warband Rating"
        else -> null
    }

    /**
     * Only warhammer40k9thEdition has a tertiary cost name; hasTertiaryCost lists the same single
     * constant.
     */
    fun tertiaryCostName(): String? = when (this) {
        warhammer40k9thEdition -> "Command Points"
        else -> null
    }

    /**
     * Human-readable name for the army's designated leader in this system, e.g. "Warlord"
     * for Warhammer 40k. Returns null for systems without such a designation.
     */
    fun chiefName(): String? =
        when (this) {
            // Each listed constant maps to one of three literals. All other constants,
            // killTeam1stEdition and generic included, return null.
            warhammer40k9thEdition -> "Warlord"
            warhammer40k10thEdition -> "Warlord"
            warhammer40k11thEdition -> "Warlord"
            warhammerTheHorusHeresy2ndEdition -> "Warlord"
            warhammerTheHorusHeresy3rdEdition -> "Warlord"
            warhammerAgeOfSigmar -> "General"
            warhammerAgeOfSigmar4thEdition -> "General"
            warhammerArmiesProject -> "General"
            warhammerTheOldWorld -> "General"
            killTeam2ndEdition -> "Leader"
            killTeam3rdEdition -> "Leader"
            else -> null
        }

    /**
     * Names of child forces that are pinned for this game system.
     */
    fun pinnedChildForceNames(): List<String> =
        when (this) {
            // Only two constants pin a child force, each with a single name; all others get an
            // empty list.
            warhammerTheHorusHeresy3rdEdition -> listOf("Crusade Primary Detachment")
            warhammerAgeOfSigmar4thEdition -> listOf("Regiment")
            else -> emptyList()
        }

    /**
     * Short human-readable description of a child force in this system, keyed by the
     * case-insensitive, trimmed name. Returns null when no description is known.
     */
    fun childForceDescription(childForceName: String): String? {
        // Normalises the name before matching: trim, then lowercase (locale-invariant in Kotlin),
        // then replace "auxillary" with "auxiliary". For example, "  Auxillary Units " becomes
        // "auxiliary units" and matches the second branch. Lowercasing first lets capitalised
        // spellings be rewritten too.
        val key = childForceName.trim().lowercase().replace("auxillary", "auxiliary")
        return when (this) {
            // Only warhammerAgeOfSigmar4thEdition has descriptions. Every other constant returns
            // null whatever the name, and an unrecognised key returns null here as well.
            warhammerAgeOfSigmar4thEdition -> when (key) {
                "regiment" -> "A Hero and up to 3 units their battle profile allows (4 in your general's regiment)."
                "auxiliary units" -> "Units outside any regiment. The player with fewer gains 1 extra command point each battle round."
                else -> null
            }
            else -> null
        }
    }

    /**
     * Whether this game system has a secondary point cost.
     */
    fun hasSecondaryCost(): Boolean =
        when (this) {
            // Lists the same six constants as secondaryCostName, so hasSecondaryCost() equals
            // secondaryCostName() != null for every constant. Both whens have to be edited
            // together to keep that true.
            warhammer40k9thEdition -> true
            warhammer40k11thEdition -> true
            warhammerAgeOfSigmar4thEdition -> true
            trenchCrusade -> true
            starcraft -> true
            mordheim -> true
            else -> false
        }

    /** Tertiary-cost analog of [hasSecondaryCost]. */
    fun hasTertiaryCost(): Boolean =
        when (this) {
            // Matches tertiaryCostName, which is non-null for this constant alone.
            warhammer40k9thEdition -> true
            else -> false
        }

    /**
     * Ignores the receiver: every constant, generic included, gets the same eight-entry list in
     * this order.
     */
    fun weaponTypeSortOrder(): List<String> =
        listOf(
            "huntr",
            "dakka",
            "rapid fire",
            "assault",
            "heavy",
            "pistol",
            "grenade",
            "melee",
        )

    /**
     * This when has no else branch and lists every constant, so a new constant does not compile
     * until it is given a reading status. Only killTeam1stEdition and generic are unsupported
     * here.
     */
    val readingSupport: GameSystemStatus
        get() =
            when (this) {
                aeronauticaImperialis -> GameSystemStatus.complete
                adeptusTitanicus -> GameSystemStatus.experimental
                battlefleetGothic -> GameSystemStatus.complete
                dropfleetCommander -> GameSystemStatus.experimental
                bushido -> GameSystemStatus.experimental
                bloodBowl -> GameSystemStatus.complete
                bloodBowl3rdEdition -> GameSystemStatus.experimental
                killTeam1stEdition -> GameSystemStatus.unsupported
                killTeam2ndEdition -> GameSystemStatus.complete
                killTeam3rdEdition -> GameSystemStatus.complete
                warcry -> GameSystemStatus.complete
                warhammerTheHorusHeresy2ndEdition -> GameSystemStatus.complete
                warhammerTheHorusHeresy3rdEdition -> GameSystemStatus.experimental
                warhammerLegionsImperialis -> GameSystemStatus.experimental
                warhammer40k2ndEdition -> GameSystemStatus.experimental
                warhammer40k4thEdition -> GameSystemStatus.complete
                warhammer40k9thEdition -> GameSystemStatus.complete
                warhammer40k10thEdition -> GameSystemStatus.complete
                warhammer40k11thEdition -> GameSystemStatus.complete
                warhammerAgeOfSigmar -> GameSystemStatus.complete
                warhammerAgeOfSigmar4thEdition -> GameSystemStatus.complete
                warhammerArmiesProject -> GameSystemStatus.complete
                middleEarth -> GameSystemStatus.incomplete
                middleEarthWarOfTheRohirrim -> GameSystemStatus.experimental
                warhammerTheOldWorld -> GameSystemStatus.experimental
                trenchCrusade -> GameSystemStatus.experimental
                starcraft -> GameSystemStatus.experimental
                mordheim -> GameSystemStatus.experimental
                generic -> GameSystemStatus.unsupported
            }

    /**
     * Also exhaustive without else. A constant's composing status can differ from its reading
     * status: bloodBowl is complete for reading but experimental here, and killTeam1stEdition is
     * unsupported for reading yet experimental here. Only generic is unsupported in this table.
     */
    val composingSupport: GameSystemStatus
        get() =
            when (this) {
                aeronauticaImperialis -> GameSystemStatus.complete
                adeptusTitanicus -> GameSystemStatus.experimental
                battlefleetGothic -> GameSystemStatus.complete
                dropfleetCommander -> GameSystemStatus.experimental
                bushido -> GameSystemStatus.experimental
                bloodBowl -> GameSystemStatus.experimental
                bloodBowl3rdEdition -> GameSystemStatus.experimental
                killTeam1stEdition -> GameSystemStatus.experimental
                killTeam2ndEdition -> GameSystemStatus.experimental
                killTeam3rdEdition -> GameSystemStatus.experimental
                warcry -> GameSystemStatus.incomplete
                warhammerTheHorusHeresy2ndEdition -> GameSystemStatus.experimental
                warhammerTheHorusHeresy3rdEdition -> GameSystemStatus.experimental
                warhammerLegionsImperialis -> GameSystemStatus.incomplete
                warhammer40k2ndEdition -> GameSystemStatus.experimental
                warhammer40k4thEdition -> GameSystemStatus.experimental
                warhammer40k9thEdition -> GameSystemStatus.experimental
                warhammer40k10thEdition -> GameSystemStatus.complete
                warhammer40k11thEdition -> GameSystemStatus.complete
                warhammerAgeOfSigmar -> GameSystemStatus.experimental
                warhammerAgeOfSigmar4thEdition -> GameSystemStatus.complete
                warhammerArmiesProject -> GameSystemStatus.experimental
                middleEarth -> GameSystemStatus.incomplete
                middleEarthWarOfTheRohirrim -> GameSystemStatus.experimental
                warhammerTheOldWorld -> GameSystemStatus.experimental
                trenchCrusade -> GameSystemStatus.experimental
                starcraft -> GameSystemStatus.experimental
                mordheim -> GameSystemStatus.experimental
                generic -> GameSystemStatus.unsupported
            }

    /**
     * Counts complete, experimental and incomplete alike as supported, so it returns false for
     * generic alone.
     */
    fun isComposingSupported(): Boolean = composingSupport != GameSystemStatus.unsupported

    /**
     * Complete for every constant except generic, independent of the reading and composing tables.
     */
    val researchSupport: GameSystemStatus
        get() = if (this == generic) GameSystemStatus.unsupported else GameSystemStatus.complete

    /**
     * With researchSupport as defined, this is false only for generic.
     */
    fun isResearchSupported(): Boolean = researchSupport != GameSystemStatus.unsupported

    /**
     * Ordering of type keywords used when grouping selections by type in this game system.
     */
    fun typeKeywordSortOrder(): List<String> {
        // Entries are title-case keyword strings, some of them comma-joined combinations.
        // Constants without a branch, such as killTeam3rdEdition and generic, get an empty list.
        // This list is separate from composeCategorySortOrder, and only the latter feeds
        // composeCategoryPriority.
        return when (this) {
            warhammer40k4thEdition ->
                listOf(
                    "HQ",
                    "Elites",
                    "Troops",
                    "Fast Attack",
                    "Heavy Support",
                )
            warhammer40k9thEdition ->
                listOf(
                    "HQ",
                    "Agent of the Imperium",
                    "Troop",
                    "Elite",
                    "Fast Attack",
                    "Heavy Support",
                    "Flyers",
                    "Dedicated Transport",
                    "Lord of War",
                    "Fortification",
                )
            warhammerAgeOfSigmar ->
                listOf(
                    "Leader, Behemoth",
                    "Leader",
                    "Battleline",
                    "Behemoth",
                    "Artillery",
                )
            // Specific combinations come before the bare keywords they contain. For example,
            // "Hero, Monster" sits at index 5, ahead of "Hero" at 9 and "Monster" at 12.
            warhammerAgeOfSigmar4thEdition ->
                listOf(
                    "Hero, Wizard",
                    "Hero, Wizard, Monster",
                    "Hero, Priest",
                    "Hero, Priest, Monster",
                    "Hero, Cavalry",
                    "Hero, Monster",
                    "Hero, Artillery",
                    "Hero, War Machine",
                    "Hero, Infantry",
                    "Hero",
                    "Priest",
                    "Cavalry",
                    "Monster",
                    "Artillery",
                    "War Machine",
                    "Infantry",
                )
            warhammer40k2ndEdition ->
                listOf(
                    "Characters",
                    "Squads",
                    "Support",
                )
            bushido ->
                listOf(
                    "Profile Cards",
                    "Theme Cards",
                    "Event Cards",
                    "Terrain Cards",
                    "Enhancement Cards",
                    "Equipment Cards",
                    "Communal Cards",
                    "Reference Cards",
                )
            dropfleetCommander ->
                listOf(
                    "Admirals",
                    "Colossal Groups",
                    "Heavy Groups",
                    "Medium Groups",
                    "Light Groups",
                    "Payload Groups",
                    "Space Stations",
                )
            battlefleetGothic ->
                listOf(
                    "Fleet Commander",
                    "Battleship",
                    "Grand Cruiser",
                    "Battlecruiser",
                    "Heavy Cruiser",
                    "Cruiser",
                    "CV",
                    "Escort",
                    "Ordnance",
                    "Orbital Defence",
                    "Battleship Reserves",
                    "Cruiser Reserves",
                    "Escort Reserves",
                    "Special",
                )
            aeronauticaImperialis ->
                listOf(
                    "Fighter",
                    "Bomber",
                )
            killTeam2ndEdition ->
                listOf(
                    "Operative",
                )
            warcry ->
                listOf(
                    "Hero",
                    "Fighter",
                    "Monster",
                    "Thrall",
                )
            trenchCrusade ->
                listOf(
                    "Leader",
                    "Elite",
                    "Troop",
                    "Skirmisher",
                )
            starcraft ->
                listOf(
                    "Hero",
                    "Core",
                    "Elite",
                    "Support",
                    "Tactical",
                )
            mordheim ->
                listOf(
                    "Heroes",
                    "Henchmen",
                    "Hired Swords",
                    "Dramatis Personae",
                    "Stash",
                )
            // Both Blood Bowl constants share this two-entry ordering.
            bloodBowl,
            bloodBowl3rdEdition,
            ->
                listOf(
                    "Team Management",
                    "Player",
                )
            // Both constants share one list. The "Character" combinations come before
            // "Battleline", which comes before the plain unit keywords.
            warhammer40k10thEdition,
            warhammer40k11thEdition,
            ->
                listOf(
                    "Epic Hero, Character, Infantry",
                    "Epic Hero, Character",
                    "Epic Hero, Character, Mounted",
                    "Epic Hero, Character, Vehicle",
                    "Epic Hero",
                    "Character",
                    "Character, Mounted",
                    "Character, Vehicle",
                    "Character, Infantry",
                    "Battleline",
                    "Battleline, Infantry",
                    // Non char/batt
                    "Infantry",
                    "Mounted",
                    "Monster",
                    "Vehicle",
                    "",
                    "Dedicated Transport",
                )

            // These two constants share one six-entry ordering; composeCategorySortOrder gives
            // them the same names in lowercase.
            warhammerArmiesProject,
            warhammerTheOldWorld,
            ->
                listOf(
                    "General",
                    "Battle Standard Bearer",
                    "Characters",
                    "Core",
                    "Special",
                    "Rare",
                )
            else -> emptyList()
        }
    }

    /**
     * Ordering of compose-view category names within this game system; see
     * [composeCategoryPriority].
     */
    fun composeCategorySortOrder(): List<String> =
        when (this) {
            // Every entry is lowercase. composeCategoryPriority compares names exactly, so a
            // capitalised name never matches these lists. No list exceeds ten entries, which keeps
            // every returned index below the default of 50.
            aeronauticaImperialis ->
                listOf(
                    "fighter",
                    "bomber",
                )
            dropfleetCommander ->
                listOf(
                    "admirals",
                    "colossal groups",
                    "heavy groups",
                    "medium groups",
                    "light groups",
                    "payload groups",
                    "space stations",
                )
            bushido ->
                listOf(
                    "faction profile cards",
                    "ronin profile cards",
                    "faction theme cards",
                    "ronin theme cards",
                    "faction event cards",
                    "ronin event cards",
                    "faction terrain cards",
                    "ronin terrain cards",
                    "communal cards",
                    "reference cards",
                )
            bloodBowl,
            bloodBowl3rdEdition,
            ->
                listOf(
                    "team management",
                    "player",
                )
            // killTeam2ndEdition and killTeam3rdEdition share this list, even though
            // killTeam3rdEdition has no typeKeywordSortOrder list.
            killTeam2ndEdition,
            killTeam3rdEdition,
            ->
                listOf(
                    "leader",
                    "operative",
                )
            warcry ->
                listOf(
                    "hero",
                    "fighter",
                    "monster",
                    "thrall",
                )
            warhammerTheHorusHeresy3rdEdition ->
                listOf(
                    "hq",
                    "troops",
                    "elites",
                    "fast attack",
                    "heavy support",
                    "lords of war",
                    "fortification",
                    "dedicated transport",
                )
            warhammerLegionsImperialis ->
                listOf(
                    "hq",
                    "core",
                    "support",
                    "bastion",
                )
            warhammer40k2ndEdition ->
                listOf(
                    "characters",
                    "squads",
                    "support",
                )
            warhammer40k4thEdition ->
                listOf(
                    "hq",
                    "elites",
                    "troops",
                    "fast attack",
                    "heavy support",
                    "force customization",
                    "character",
                    "additional units",
                )
            warhammer40k9thEdition ->
                listOf(
                    "hq",
                    "agent of the imperium",
                    "troop",
                    "elite",
                    "fast attack",
                    "heavy support",
                    "flyers",
                    "dedicated transport",
                    "lord of war",
                    "fortification",
                )
            warhammer40k10thEdition,
            warhammer40k11thEdition,
            ->
                listOf(
                    "epic hero",
                    "character",
                    "battleline",
                    "infantry",
                    "mounted",
                    "vehicle",
                    "monster",
                    "titanic",
                    "fortification",
                    "dedicated transport",
                )
            warhammerAgeOfSigmar ->
                listOf(
                    "leader",
                    "battleline",
                    "behemoth",
                    "artillery",
                )
            warhammerAgeOfSigmar4thEdition ->
                listOf(
                    "regimental leader",
                    "hero",
                    "battleline",
                    "cavalry",
                    "monster",
                    "infantry",
                    "artillery",
                    "war machine",
                    "manifestation",
                )
            warhammerArmiesProject,
            warhammerTheOldWorld,
            ->
                listOf(
                    "general",
                    "battle standard bearer",
                    "characters",
                    "core",
                    "special",
                    "rare",
                )
            trenchCrusade ->
                listOf(
                    "leader",
                    "elite",
                    "troop",
                    "skirmisher",
                )
            starcraft ->
                listOf(
                    "hero",
                    "core",
                    "elite",
                    "support",
                    "tactical",
                )
            mordheim ->
                listOf(
                    "heroes",
                    "henchmen",
                    "hired swords",
                    "dramatis personae",
                    "stash",
                )
            else -> emptyList()
        }
    /**
     * Priority for a given compose-view category name:
     * the index in [composeCategorySortOrder] if listed there, else 90 plus the index in
     * [metaCategories] if listed there, else 50.
     *
     * [categoryName] comparison is case-sensitive.
     */
    fun composeCategoryPriority(categoryName: String): Int {
        // The system's own list is checked first, so a name present there takes its own index. For
        // warhammer40k10thEdition, "battleline" returns 2, "weapon" misses that list and returns
        // 90 + 3 = 93, and "Battleline" matches neither list and returns 50.
        val sysIdx = composeCategorySortOrder().indexOf(categoryName)
        if (sysIdx >= 0) return sysIdx
        val metaIdx = metaCategories.indexOf(categoryName)
        // The offset of 90 places meta categories after both the system's categories (0 to 9) and
        // the unlisted default of 50.
        if (metaIdx >= 0) return 90 + metaIdx
        // Names found in neither list rank between the system's categories and the meta ones.
        return 50
    }

    /**
     * Holds the fixed meta-category ranking and the two reverse lookups. It keeps no state beyond
     * that constant list.
     */
    companion object {
        /**
         * Game-neutral meta categories, ranked after the game system's own categories.
         */
        val metaCategories: List<String> =
            listOf(
                "configuration",
                "upgrade",
                "wargear",
                "weapon",
                "psychic power",
                "ability",
            )

        /**
         * Linear, case-sensitive scan in declaration order. "KT" returns killTeam1stEdition, "?"
         * returns generic, and "kt" returns null.
         */
        fun fromShortName(shortName: String): GameSystem? =
            entries.find {
                it.shortName() == shortName
            }

        /**
         * Inverse of [reportedName]. Prefers matching on the reported name, but falls back to
         * the enum name.
         */
        fun fromReportedName(reportedName: String): GameSystem? {
          // The first pass matches reported names, so "warhammer40K" returns
          // warhammer40k9thEdition.
          val system = entries.find {
            it.reportedName() == reportedName
          }
          // The fallback runs only when no reported name matched. "warhammer40k9thEdition" is not
          // that constant's reported name, so it is found here by enum name instead.
          if (system == null) {
            return entries.find {
              it.name == reportedName
            }
          }
          // Both passes return the first declared match, and a string matching neither returns
          // null.
          return system
        }
    }
}
