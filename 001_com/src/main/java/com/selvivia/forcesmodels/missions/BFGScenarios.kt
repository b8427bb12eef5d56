/*
 * Keeps a fixed catalogue of ten tabletop fleet-battle scenarios as labelled rules text and turns
 * each one into a mission record and a deployment-map record. The list in `all` is built when the
 * object initialises, and `byId` then indexes it so that string lookups resolve in one map access.
 * `primaryMissions` converts every entry the first time it is read. `primaryMission` and
 * `deploymentMap` split each scenario's fields between the two records: the narrative, scoring and
 * timing text goes to the mission, and the battlezone and set-up go to the map. Rule text shared
 * by several scenarios lives in constants that are spliced into entries as the list is built.
 */
package com.selvivia.forcesmodels.missions

/**
 * As a singleton, the catalogue and its index exist once, and its non-constant properties
 * initialise top to bottom. The const strings are compile-time constants, so they are available
 * before `all` is built.
 */
object BFGScenarios {

    /**
     * Tags each scenario with one of two categories. In this catalogue, scenarios 1, 2, 3, 5 and 6
     * are RAID, and scenarios 4, 7, 8, 9 and 10 are BATTLE.
     */
    enum class Kind { RAID, BATTLE }

    /**
     * One scenario split into the sections of a rulebook entry, each held as finished prose. Only
     * specialRules may be null, and it is null for scenarios 1, 5 and 10, which add no extra
     * rules. hasAttackerAndDefender is false for the symmetrical scenarios 1, 8 and 10 and true
     * for the other seven. Because this is a data class, equality and hashing compare every
     * constructor field, not just the id.
     */
    data class Scenario(
        val id: String,
        val number: Int,
        val name: String,
        val kind: Kind,
        val hasAttackerAndDefender: Boolean,
        val overview: String,
        val forces: String,
        val battlezone: String,
        val setUp: String,
        val firstTurn: String,
        val specialRules: String?,
        val gameLength: String,
        val victoryConditions: String
    ) {
        /**
         * Computed on each read rather than stored, so it takes no part in equals, hashCode or
         * copy. For number = 2 and name = "The Bait" it yields "Scenario 2: The Bait".
         * primaryMission uses this as the mission name, while deploymentMap uses the bare name.
         */
        val title: String get() = "Scenario $number: $name"
    }

    /**
     * Returns null for any id missing from the catalogue. Map keys compare exactly, so an id that
     * differs only in letter case also gives null.
     */
    fun scenario(id: String): Scenario? = byId[id]

    /**
     * Uses the same index as scenario but only reports presence. It is true for exactly the ten
     * ids declared in `all`.
     */
    fun isScenarioId(id: String): Boolean = byId.containsKey(id)

    /**
     * Builds the mission record from the scenario's overview, forces, first turn, special rules,
     * game length and victory conditions. The battlezone and set-up are left out here because
     * deploymentMap carries them. The id passes through unchanged, so the mission and the map
     * built from the same scenario share one id.
     */
    fun primaryMission(scenario: Scenario): PrimaryMissionData {
        // Joins the sections with blank lines, and every section after the first gets a label. The
        // result reads "<overview>\n\nForces: <forces>\n\nFirst turn: <firstTurn>".
        val sparse = buildString {
            append(scenario.overview)
            append("\n\nForces: ").append(scenario.forces)
            append("\n\nFirst turn: ").append(scenario.firstTurn)
        }
        // victoryConditions becomes the scoring text as it stands, with any standard
        // victory-points paragraph already inside it. For specialRules, listOfNotNull drops a null
        // rule instead of printing "null". Cruiser Clash, whose rule is null, yields only "Game
        // length: Eight complete turns each, or until one fleet has all its ships destroyed." The
        // Bait yields its rule text, a blank line, then its game-length line.
        return PrimaryMissionData(
            id = scenario.id,
            name = scenario.title,
            description = sparse,
            scoringMethod = scenario.victoryConditions,
            specialRules = listOfNotNull(scenario.specialRules, "Game length: ${scenario.gameLength}").joinToString("\n\n")
        )
    }

    /**
     * Builds the map record from the two fields that primaryMission omits. Each call creates a new
     * record; none is cached.
     */
    fun deploymentMap(scenario: Scenario): DeploymentMapData {
        val text = buildString {
            // The trailing blank line separates the two sections, giving "Battlezone:
            // <battlezone>\n\nSet-up: <setUp>".
            append("Battlezone: ").append(scenario.battlezone).append("\n\n")
            append("Set-up: ").append(scenario.setUp)
        }
        // The arguments are positional. They are the shared id, the bare name plus " set-up" (for
        // example "Convoy set-up"), the combined text, a null fourth argument on every call, and
        // the raw set-up text again. The set-up therefore reaches the record twice: inside the
        // labelled text and on its own.
        return DeploymentMapData(scenario.id, scenario.name + " set-up", text, null, scenario.setUp)
    }

    /**
     * Lets callers that hold only a mission id ask for a map. An id not found in byId gives null
     * instead of throwing, and a found id gives the same result as deploymentMap on that scenario.
     */
    fun deploymentMapFor(missionId: String): DeploymentMapData? =
        byId[missionId]?.let { deploymentMap(it) }

    /**
     * Public and a compile-time constant, so it can be joined into other constant strings and into
     * the entries below. Scenarios 2, 3, 4, 5, 7, 8 and 10 append it directly after their own
     * victory text, and each of those texts ends in a space so the two sentences stay separated.
     * Convoy and Exterminatus use only their own conditions, and Cruiser Clash mentions the
     * standard system just as an alternative. As a worked case of the rounding it describes, a
     * three-ship escort squadron counts as crippled after losing two ships, because half of three,
     * rounded up, is two.
     */
    const val STANDARD_VICTORY_POINTS =
        "Standard victory points: each enemy ship destroyed scores its full points value " +
        "(including any embarked commander and upgrades); each enemy capital ship crippled " +
        "scores 25% of its value (rounded up); each enemy ship that disengages scores 25% " +
        "if it was crippled first, otherwise 10%; a destroyed escort only scores once its " +
        "entire squadron is destroyed (an escort squadron counts as crippled when it has " +
        "lost half its ships, rounding up); the fleet that holds the field at the end (all " +
        "enemy ships destroyed or disengaged, at least one of its own still on the table) " +
        "scores 50% of the value of every hulk on the table, friend or foe. The fleet with " +
        "the most victory points wins."

    /**
     * First-turn text for scenarios 1, 5, 7 and 9. It is also reused in scenario 10 with its first
     * letter lowered so that it can finish that scenario's sentence. Because it is private, only
     * entries in this object can use it.
     */
    private const val ROLL_OFF_FIRST_TURN =
        "Both players roll a D6; the higher score chooses whether to take the first or second turn."

    /**
     * Game-length text shared by scenarios 2, 4, 8 and 10. The other six scenarios spell out their
     * own limits, such as a turn count or a planet being destroyed.
     */
    private const val UNTIL_DISENGAGED_OR_DESTROYED =
        "The game lasts until one fleet disengages or is destroyed."

    /**
     * The catalogue in scenario-number order, with numbers 1 to 10 and ten distinct ids. The same
     * order carries into primaryMissions. If two entries ever shared an id, byId would keep only
     * the later entry, and scenario would never return the earlier one. In Fleet Engagement,
     * replaceFirstChar turns the constant's leading "Both" into "both", so the text reads "Once
     * all ships are deployed, both players roll a D6; …". Escalating Engagement writes out the
     * same roll-off in full instead of reusing the constant.
     */
    val all: List<Scenario> = listOf(
        Scenario(
            id = "bfg-cruiser-clash", number = 1, name = "Cruiser Clash", kind = Kind.RAID,
            hasAttackerAndDefender = false,
            overview = "Two forces of opposing cruisers have run into each other near a system's jump point and immediately attack. The side that inflicts the most damage on the enemy emerges victorious.",
            forces = "Each fleet consists of one to four cruisers (both sides the same number), each worth no more than 185 points, chosen from the fleet list. Alternatives once the rules are familiar: lift the per-ship cap (allowing nova cannons and launch bays), or pick any number of cruisers to an agreed total — 750 points is a good size, 1,000 if fleet commanders are included.",
            battlezone = "No celestial phenomena for a first game. Otherwise start with a few gas and dust clouds, then planets and asteroid fields; with the full rules roll a D6 — 1–3 the battle is in the outer reaches, 4–6 in deep space.",
            setUp = "Roll each ship's Leadership before deploying. One player rolls a D6: on 1–3 they set up in the Fleet A zone, on 4–6 in the Fleet B zone (the zones are opposite long-edge deployment areas). Both players roll again and the lower score deploys one cruiser first; players then alternate until every cruiser is on the table. Ships may be placed anywhere in their own zone but must face the opposite long table edge.",
            firstTurn = ROLL_OFF_FIRST_TURN,
            specialRules = null,
            gameLength = "Eight complete turns each, or until one fleet has all its ships destroyed.",
            victoryConditions = "Normal victory points are NOT used. At the end of the game each player scores 1 point for every point of damage inflicted on enemy ships, plus 1 additional point for each crippled enemy ship, or 3 additional points for each destroyed enemy ship (not both — a destroyed ship gives 3, never 3+1). Most points wins. Alternatively, use the standard victory-points system."
        ),

        Scenario(
            id = "bfg-the-bait", number = 2, name = "The Bait", kind = Kind.RAID,
            hasAttackerAndDefender = true,
            overview = "A lone ship has been sent into a system to lure out the defending forces in an extended pursuit. Unknown to the pursuers, the fleeing vessel has friends lying in wait up ahead.",
            forces = "A raid, so it plays well with forces up to 750 points in total. Pursuing forces: up to 500 points. Pursued forces: one ship or squadron worth up to 250 points initially, with up to 500 points of reinforcements.",
            battlezone = "Most likely the outer reaches at the edge of a system or deep space near the jump point. With a random battlezone generator roll a D6: 1–3 outer reaches, 4–6 deep space.",
            setUp = "The pursued vessel is placed in the centre of the table first, facing one of the short edges. The pursuers deploy more than 60 cm away behind it. The pursued ship's reinforcements enter from the table edge in front of it.",
            firstTurn = "The fleeing ship takes the first turn.",
            specialRules = "The fleeing side's reinforcements may enter the table on any turn, including Turn 1. If they enter after Turn 1 they may be deployed up to 30 cm along the long table edges for each turn after the first (a cruiser arriving on Turn 4 may enter on the short edge or up to 90 cm along a long edge).",
            gameLength = UNTIL_DISENGAGED_OR_DESTROYED,
            victoryConditions = "Standard victory points are earned for ships crippled or destroyed. " + STANDARD_VICTORY_POINTS
        ),

        Scenario(
            id = "bfg-the-raiders", number = 3, name = "The Raiders", kind = Kind.RAID,
            hasAttackerAndDefender = true,
            overview = "A small attacking force has been sent in to cripple or destroy as much of the enemy fleet as possible before it is destroyed itself. If the raid succeeds the defending fleet will be out of operation for months, leaving the attacker's main fleet free to roam the system.",
            forces = "Agree a points limit. The defender may spend up to the full limit; the attacker up to half of it.",
            battlezone = "The attack could fall on a fleet near a planet or out in deep space — set up celestial phenomena in any mutually agreed fashion.",
            setUp = "The defender deploys the whole fleet first, every ship facing the same table edge, at least 30 cm from any table edge, with each ship or squadron at least 20 cm apart. The attacker moves onto the table from any edge in the first turn.",
            firstTurn = "The attacker takes the first turn and moves the fleet on from one table edge.",
            specialRules = "For the first D6 turns all the defender's ships suffer a −1 Leadership penalty, representing their reduced state of alert.",
            gameLength = "Eight turns, or until one fleet disengages.",
            victoryConditions = "Both fleets score victory points as normal; the higher total at the end of the battle wins. " + STANDARD_VICTORY_POINTS
        ),

        Scenario(
            id = "bfg-surprise-attack", number = 4, name = "Surprise Attack", kind = Kind.BATTLE,
            hasAttackerAndDefender = true,
            overview = "The attacking fleet has launched a pre-emptive strike, catching the enemy unawares while still taking on stores in dock. The defenders must muster a defence as quickly as possible before they are destroyed piecemeal.",
            forces = "Both fleets are picked to an equal points value. The defender may additionally spend D6×10 points on planetary defences for every 500 points (or part) in the fleet.",
            battlezone = "The system's primary or inner biosphere. Set up a planet in the middle of the table (small up to 500 points, medium 500–1,500, large over 1,500), generate rings and moons as normal, determine the sunward edge and place other celestial phenomena as normal.",
            setUp = "The defender chooses D3 ships or squadrons to be on full alert; these may be set up anywhere at least 30 cm from a table edge. The rest of the defending fleet is on standby: standby squadrons must have at least one ship within 15 cm of the planet and all ships abeam of its surface. The attackers move on from the table edge of their choice in their first turn.",
            firstTurn = "The attacker gets the first turn.",
            specialRules = "Ships or squadrons on standby may not move, fire weapons or launch ordnance. They may attempt to Brace for Impact! and repair critical damage, and their turrets and shields work normally. To go on alert a ship must first pass a Leadership test (not a Command check — failing with one does not stop the others testing), and it may not use special orders in the turn it goes on alert.",
            gameLength = UNTIL_DISENGAGED_OR_DESTROYED,
            victoryConditions = "Both fleets score victory points as normal; the higher total wins. " + STANDARD_VICTORY_POINTS
        ),

        Scenario(
            id = "bfg-blockade-run", number = 5, name = "Blockade Run", kind = Kind.RAID,
            hasAttackerAndDefender = true,
            overview = "A fleet has been trapped in the system for months, unable to fight past the enemy fleet blockading the jump point. A small attack force will break through the blockade at its weakest point, hoping to return with reinforcements to lift it.",
            forces = "Agree a points total. The blockading player may spend the full total; the attacker (breaking the blockade) up to half of it.",
            battlezone = "The blockading force is stationed at the edge of the system, so the battle takes place in the outer reaches or deep space.",
            setUp = "Divide the table lengthways into thirds. The blockading player sets up first, rolling a D6 for each ship or squadron to decide which third it deploys in; blockading ships may face any direction but may not be placed within 60 cm of the attacker's table edge. The attacker then sets up within 15 cm of their own table edge.",
            firstTurn = ROLL_OFF_FIRST_TURN,
            specialRules = null,
            gameLength = "The game lasts six turns.",
            victoryConditions = "Both players score victory points for crippling and destroying enemy ships as normal. In addition the attacker scores victory points equal to the points value of any ships moved off the table via the blockading player's table edge (crippled ships are worth a quarter of their value if the attacker gets them off). Most victory points wins. " + STANDARD_VICTORY_POINTS
        ),

        Scenario(
            id = "bfg-convoy", number = 6, name = "Convoy", kind = Kind.RAID,
            hasAttackerAndDefender = true,
            overview = "The defender must escort a convoy of vital transports into a star system threatened by enemy forces. The attackers have seeded a wide area with ships lurking on minimal power and clusters of 'deadfall' torpedoes that launch as soon as a ship registers on their sensors.",
            forces = "The convoy must include at least two transport ships. For every two transports the defender may take up to 100 points of escorting ships, deployed in at most one squadron per pair of transports (the transports may form a single squadron). The attackers are generated randomly: make D3 rolls plus one per pair of transports — 1: one deadfall torpedo or attack craft cluster; 2: two clusters; 3: three clusters; 4: an escort squadron up to 100 points; 5: an escort squadron up to 150 points; 6: one capital ship up to 200 points.",
            battlezone = "Anywhere from near a planet to deep space — set up celestial phenomena in any mutually agreed fashion, or roll on a battlezone generator for the region the convoy is moving through.",
            setUp = "The attacker sets up first, placing a face-down Contact marker for each capital ship, squadron, deadfall salvo or attack craft cluster, at least 30 cm apart and not within 30 cm of a table edge (doubling markers up if they will not fit). The convoy player rolls a D6 for which short table edge the convoy enters from and marks the entry point with one ship; the convoy may not enter within 45 cm of either long edge.",
            firstTurn = "The convoy player takes the first turn and moves the convoy on from the marked point. Ships that do not enter on the first turn must enter on the second, or are lost in the warp.",
            specialRules = "A Contact marker is activated when a convoy vessel moves within 30 cm of it — turn it face up, finish the vessel's move, and deploy the attacking force once the convoy's Movement Phase ends. The attacker may voluntarily activate one marker at the start of their own Movement Phase (two if any convoy ship is on special orders). Deadfall torpedoes become a D6+2 strength salvo, orientated as the attacker wishes, speed 30 cm, moving from the next Ordnance Phase. Attack craft become D3+1 squadrons of any mix of fighters, bombers or assault boats. A squadron is placed in formation from the marker, all ships facing the same way; a capital ship is placed on the marker facing any direction.",
            gameLength = "The battle continues until the last transport leaves the table or is destroyed.",
            victoryConditions = "Only transports that cross the board and move off the opposite short table edge count. No transports through: attackers win. One: attackers' marginal win. Two: convoy's marginal win. Three or more: convoy wins."
        ),

        Scenario(
            id = "bfg-planetary-assault", number = 7, name = "Planetary Assault", kind = Kind.BATTLE,
            hasAttackerAndDefender = true,
            overview = "One fleet is attempting to land troops on a contested planet. It must smash through the defenders and hold off any counter-attack while it sends troops down to the surface.",
            forces = "Both fleets are of equal points. The defender may spend an extra D6×10 points on planetary defences for every 500 points (or part) in the fleet; the attacker may take two free transports for every 500 points (or part).",
            battlezone = "The system's primary or inner biosphere. Place a planet no more than 150 cm from one short table edge (D6: 1 small, 2–5 medium, 6 large), generate rings and moons as normal, declare a sunward edge and set up other celestial phenomena as normal. A separate low-orbit table is needed.",
            setUp = "The defender places ships and squadrons either on patrol or on standby in high orbit within the planet's gravity. Roll a D6 for each patrolling ship/squadron: on 1–3 the attacker sets it up, on 4–6 the defender does; patrols go anywhere not within 30 cm of a table edge or inside celestial phenomena, and the defender always chooses their facing. The attacker deploys within 15 cm of the short table edge furthest from the planet.",
            firstTurn = ROLL_OFF_FIRST_TURN,
            specialRules = "Attacking ships must move within 30 cm of the planet table edge on the low-orbit table to send troops down or bombard. For each turn an attacking capital ship spends within 30 cm of the planet edge the attacker scores 1 assault point; each turn an attacking transport spends there scores 2. A ship deploying troops or bombarding may do nothing else that turn.",
            gameLength = "Until one fleet is destroyed or disengages, or the attacker has scored 10 or more assault points.",
            victoryConditions = "Total the attacker's assault points, add 1 for every 500 victory points (rounding down) the attacker scored for destroying or crippling ships and defences, and subtract 1 for every 500 victory points (rounding up) scored by the defender. Adjusted total 0–1: defender's victory. 2–5: defender's marginal win. 6–9: attacker's marginal win. 10+: attacker's victory. " + STANDARD_VICTORY_POINTS
        ),

        Scenario(
            id = "bfg-escalating-engagement", number = 8, name = "Escalating Engagement", kind = Kind.BATTLE,
            hasAttackerAndDefender = false,
            overview = "Two fleets are in the area, each unsure of the enemy's size and disposition. As they spread their search, two groups make contact and signal the rest of their fleets. Whose ships will arrive first?",
            forces = "Both fleets are split into five divisions, each represented by a Contact marker; note which vessels belong to each. There are no restrictions on composition and a division need not stay together once on the table, but every marker must hold some ships and they are drawn randomly, so an even split is best. A division's arrival roll depends on its slowest ship.",
            battlezone = "Anywhere from deep space to far inside a contested system — any mutually agreed method of placing celestial phenomena.",
            setUp = "Each player starts with one randomly chosen division on the table. Roll to see who places their marker first: anywhere not within 30 cm of a table edge or within 60 cm of an enemy marker. Deploy the division's ships within 10 cm of its marker.",
            firstTurn = "Once all starting ships are deployed, both players roll a D6; the higher score chooses whether to take the first or second turn.",
            specialRules = "In the End Phase of each of your turns, randomly choose another of your Contact markers and place it on a randomly rolled table edge — not within 60 cm of enemy ships, and within 30 cm of any friendly ships that are within 30 cm of that edge. At the start of your turn roll a D6 for each marker already on an edge: the division arrives on 5+ if its slowest ship moves up to 20 cm, 4+ at 25 cm, 3+ at 30 cm or more, with +2 if friendly ships are within 30 cm of the marker. On a success the ships move on within 10 cm of the marker; on a failure the marker may slide along the edge up to the slowest ship's speed.",
            gameLength = UNTIL_DISENGAGED_OR_DESTROYED,
            victoryConditions = "Both fleets score victory points as normal; the higher total wins. " + STANDARD_VICTORY_POINTS
        ),

        Scenario(
            id = "bfg-exterminatus", number = 9, name = "Exterminatus", kind = Kind.BATTLE,
            hasAttackerAndDefender = true,
            overview = "The attacking fleet is escorting Exterminators — ships capable of obliterating all life on a world in hours. They must be stopped, and every ship in the vicinity is rushing to defend the threatened planet.",
            forces = "Agree a points total. The attacker picks a fleet up to that value and may additionally modify one capital ship per 1,000 points (or part) into an Exterminator: its prow armament is replaced by an Armageddon weapon usable only against the planet (the prow weapon is lost). A Chaos fleet may instead include an active Blackstone Fortress, which sacrifices nothing. The defender picks a fleet to the same total, may spend an extra D6×10 points on planetary defences per 500 points (or part), and receives reinforcements during the game.",
            battlezone = "The primary or inner biosphere. Place a planet no more than 150 cm from one short table edge (D6: 1 small, 2–5 medium, 6 large), generate rings and moons, declare a sunward edge and place extra phenomena by any agreed method. A separate low-orbit table is needed.",
            setUp = "The defender must pick one capital ship or escort squadron per 500 points to be on patrol — kept off the table and arriving later. The rest of the defending fleet deploys anywhere on the table but not within 30 cm of a table edge. The attacker sets up the entire fleet within 15 cm of the table edge furthest from the planet.",
            firstTurn = ROLL_OFF_FIRST_TURN,
            specialRules = "An Exterminator must enter low orbit and move within 45 cm of the planet table edge; at the start of each turn it is there, roll a D6 — on 4+ its Armageddon weapon fires and the planet is destroyed. The defenders may always target an Exterminator without a Leadership test even if it is not the closest enemy. At the start of each defender turn roll a D6 for each patrol still off the table: it arrives on a random table edge on 5+ if its speed is up to 20 cm, 4+ at 25 cm, 3+ at 30 cm or more.",
            gameLength = "The game ends when one fleet disengages, all the attacker's Exterminators are destroyed, or an Exterminator destroys the planet.",
            victoryConditions = "A fleet that disengages loses. If all the attacking Exterminators are destroyed the defender wins. If the planet is destroyed the attacker wins."
        ),

        Scenario(
            id = "bfg-fleet-engagement", number = 10, name = "Fleet Engagement", kind = Kind.BATTLE,
            hasAttackerAndDefender = false,
            overview = "Larger fleets bring each other to battle to protect a system, hold the line or simply destroy each other — the full-scale pitched battle.",
            forces = "Both fleets are picked to an equal points value.",
            battlezone = "Normally the primary or inner biosphere (to keep a world outside bombardment range), but anywhere is possible; set up celestial phenomena in any mutually agreeable manner.",
            setUp = "Each player secretly chooses a fleet formation and the two choices are cross-referenced to pick the set-up map. Sphere spreads the fleet wide to envelop the enemy as the ships close, but a wedge can break through the closing net. Wedge keeps the fleet tightly packed for mutual support and storms through thinly-spread opponents, but is easily surrounded by a sphere or cross. Cross spreads the ships to run parallel with the enemy, keeping them on the broadside for an extended engagement. Split results are settled by a D6 roll-off (+1 for the fastest ship in the game, +1 for the best Admiral's Leadership, +1 for the most escorts). Players then roll and the lower score deploys a squadron or lone ship first, alternating until everything is placed; where a set-up splits a deployment zone into divisions at least one ship or squadron must go in each, and ships must be orientated along the map's approach arrows.",
            firstTurn = "Once all ships are deployed, " + ROLL_OFF_FIRST_TURN.replaceFirstChar { it.lowercase() },
            specialRules = null,
            gameLength = UNTIL_DISENGAGED_OR_DESTROYED,
            victoryConditions = "Both fleets score victory points as normal and the higher total wins. " + STANDARD_VICTORY_POINTS
        )
    )

    /**
     * Must be declared after `all`, because object properties initialise top to bottom. If it came
     * first, associateBy would run while `all` was still null and fail during initialisation.
     * scenario, isScenarioId and deploymentMapFor all read this map, so none of them touch the
     * list directly.
     */
    private val byId: Map<String, Scenario> = all.associateBy { it.id }

    /**
     * lazy delays converting all ten scenarios until the first read, then returns the same list on
     * every later read. Kotlin's default lazy mode is synchronised, so concurrent first reads
     * still build the list only once. Entries follow the order of `all`, so index 0 is Cruiser
     * Clash and index 9 is Fleet Engagement.
     */
    val primaryMissions: List<PrimaryMissionData> by lazy { all.map(::primaryMission) }
}
