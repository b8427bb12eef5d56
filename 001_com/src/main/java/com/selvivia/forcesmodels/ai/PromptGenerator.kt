/*
 * Builds the system and user prompt strings for several kinds of language-model request (roster
 * and unit summaries, unit names, one-line unit and force notes, game plans and a connection
 * test), with per-request model name, token cap and temperature kept in ModelConfig. Roster text
 * goes through preprocessRosterXml. It picks a JSON or XML path from the first non-blank
 * character, strips metadata, empty parts, zero-value costs and repeated rule or profile text, and
 * caps the length. Game-plan user prompts interpolate many optional mission fields and a ranked
 * stratagem list, which small condensing helpers shorten, and collapseBlankLines tidies the
 * result. The object keeps no mutable state between calls: the deduplication sets live in a
 * RosterJsonContext or in local sets created for each call.
 */
package com.selvivia.forcesmodels.ai

import com.selvivia.forcescore.compose.components.MarkdownDataImage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Centralized prompt generation service
 */
object PromptGenerator {
    private const val MARKDOWN_FORMATTING = "Use markdown formatting: ## for section headers, - or * for bullet points, **bold** for emphasis."
    /**
     * Marker tokens written into indented raw-string templates and swapped for real content only
     * after trimIndent has run. If multi-line roster text were interpolated directly, its
     * unindented lines would drop the common indent to zero, and trimIndent would then leave the
     * whole template indented. Substituting afterwards also leaves the inserted text byte-for-byte
     * untouched.
     */
    private const val ROSTER_PLACEHOLDER = "@@FORCES_PROMPT_BODY@@"
    private const val STRATAGEMS_PLACEHOLDER = "@@FORCES_PROMPT_STRATAGEMS@@"

    /**
     * Built-in prompt contexts for common scenarios
     */
    const val DEFAULT_ROSTER_SUMMARY_CONTEXT = "Provide a 2-5 sentence overview of the army build, focusing on its core strategy and key units. Mention stand out units, their most important abilities and weapons - have a section on potential synergies."
    const val DEFAULT_UNIT_SUMMARY_CONTEXT = "Analyze this unit and provide a tactical assessment including: Unit Overview, Key Strengths, Weaknesses, Tactical Usage, and Synergies. Focus on practical gameplay advice."
    const val DEFAULT_NAME_GENERATION_CONTEXT = "Generate a thematic, lore-appropriate name that fits the unit's faction and role. The name should be memorable, evocative, and suitable for tabletop gaming. Ensure the vocabulary and tone match the game system's genre (sci-fi grimdark for 40K, high fantasy for Age of Sigmar)."

    /**
     * Model names, token limits and temperatures for each kind of request
     */
    object ModelConfig {
        /**
         * The connection test gets a tight 50-token cap and near-deterministic 0.1 temperature,
         * enough for the fixed sentence that getTestConnectionUserPrompt asks the model to echo.
         */
        const val TEST_MODEL = "gpt-3.5-turbo"
        const val TEST_MAX_TOKENS = 50
        const val TEST_TEMPERATURE = 0.1
        const val NAME_MODEL = "gpt-3.5-turbo"
        /**
         * A 16-token cap fits the one-to-four-word answer demanded by
         * getNameGenerationSystemPrompt, and the high 0.9 temperature allows more varied names.
         */
        const val NAME_MAX_TOKENS = 16
        const val NAME_TEMPERATURE = 0.9
        const val OPENAI_ROSTER_MODEL = "gpt-4o-mini"
        /**
         * Roster summaries and game plans get the largest token budgets here, since their prompts
         * ask for several markdown sections.
         */
        const val ROSTER_MAX_TOKENS = 10000
        const val ROSTER_TEMPERATURE = 0.7
        const val UNIT_MODEL = "gpt-4o-mini"
        const val UNIT_MAX_TOKENS = 2500
        const val UNIT_TEMPERATURE = 0.7
        /**
         * The notes requests define only token caps and temperatures here, with no model constant
         * paired with them in this object.
         */
        const val FORCE_NOTES_MAX_TOKENS = 100
        const val FORCE_NOTES_TEMPERATURE = 0.8
        const val UNIT_NOTES_MAX_TOKENS = 100
        const val UNIT_NOTES_TEMPERATURE = 0.8
        const val GAME_PLAN_MODEL = "gpt-4o-mini"
        const val GAME_PLAN_MAX_TOKENS = 12100
        const val GAME_PLAN_TEMPERATURE = 0.75
    }

    /**
     * SANITIZE keeps the roster's structure and only removes noise. CONDENSE reduces it further:
     * for XML, to a compact unit list, and for a roster summary, to at most 12 short bullet lines.
     */
    enum class RosterCompressionMode {
        SANITIZE,
        CONDENSE
    }

    /**
     * Generate system prompt for roster summarization
     * @param additionalContext Optional context to include in the system prompt
     */
    fun getRosterSummarizationSystemPrompt(additionalContext: String? = null): String {
        // Raw string without trimIndent, so its lines start at column zero and are sent exactly as
        // written.
        val basePrompt = """You are an expert at analyzing tabletop wargaming army lists with deep knowledge of Games Workshop games.

Analyze the BattleScribe roster data (provided as XML or JSON) and provide:

## Army Overview
A short paragraph (4-6 sentences) on the core strategy and playstyle

## Key Units
List 3-5 standout units with their most important abilities and weapons

## Synergies
Identify 2-3 key unit combinations or strategic synergies

Use markdown formatting: ## for section headers, - or * for bullet points, **bold** for emphasis. Be concise and focus on tactical insights."""

        // Any non-null context is appended after a blank line, including an empty string, which
        // yields a trailing "Additional context: " with nothing after it. Null returns the base
        // prompt alone.
        return if (additionalContext != null) {
            "$basePrompt\n\nAdditional context: $additionalContext"
        } else {
            basePrompt
        }
    }

    /**
     * Generate user prompt for roster summarization
     * @param rosterXml The roster object (XML or JSON) to analyze
     */
    fun getRosterSummarizationUserPrompt(rosterXml: String): String {
        // Format detection runs on the raw input, so input with leading whitespace before '{'
        // still gets the JSON label and a json code fence.
        val isJson = isJsonRosterContent(rosterXml)
        // Uses the default SANITIZE mode, so the roster keeps its structure and is cut only when
        // the sanitized text exceeds 150,000 characters.
        val processedRoster = preprocessRosterXml(rosterXml)
        val formatLabel = if (isJson) "JSON" else "XML"
        val fenceLanguage = if (isJson) "json" else "xml"
        return """
            Please analyze this roster $formatLabel and provide a summary:

            ```$fenceLanguage
            $ROSTER_PLACEHOLDER
            ```
        """.trimIndent().replace(ROSTER_PLACEHOLDER, processedRoster)
    }

    /**
     * Generate system prompt for unit analysis
     */
    fun getUnitSummarizationSystemPrompt(): String {
        return """You are an expert at analyzing tabletop wargaming units with deep knowledge of Games Workshop games.
You will be provided with detailed unit data including stats, weapons, abilities, and costs.
Provide tactical analysis focused on practical gameplay advice.
Use markdown formatting: ## for section headers, - or * for bullet points, **bold** for emphasis."""
    }

    /**
     * Generate user prompt for unit analysis
     */
    fun getUnitSummarizationUserPrompt(unitData: String, gameSystem: String): String {
        // The unit data goes in through the placeholder after trimIndent, for the same indentation
        // reason as the roster prompt. The section headings here repeat those named in
        // DEFAULT_UNIT_SUMMARY_CONTEXT.
        return """
            Analyze this $gameSystem unit and provide a tactical assessment:

            $ROSTER_PLACEHOLDER

            Provide these sections:

            ## Unit Overview
            Brief battlefield role and purpose

            ## Key Strengths
            3-4 notable advantages as bullet points

            ## Weaknesses
            2-3 vulnerabilities as bullet points

            ## Tactical Usage
            How to effectively deploy and use this unit

            ## Synergies
            Units or strategies that complement this unit

            Keep the analysis concise and practical.
        """.trimIndent().replace(ROSTER_PLACEHOLDER, unitData)
    }

    /**
     * Generate system prompt for name generation
     */
    fun getNameGenerationSystemPrompt(): String {
        // Asks for a bare one-to-four-word name with no punctuation, so a caller can use the reply
        // text directly once it has trimmed any whitespace.
        return """You are an expert at creating thematic names for tabletop wargaming units, with deep knowledge of Games Workshop games like Warhammer Age of Sigmar and Warhammer 40,000.
Create a single, memorable name for the unit that fits its lore and faction.

GENRE GUIDANCE:

For Warhammer 40,000 (sci-fi/grimdark):
- Use military designations, Gothic/Imperial themes, tech-focused terms, squad identifiers
- Emphasize darkness, warfare, duty, and technological power
- Examples: "Crimson Blades", "Iron Reapers", "Omega Strike Force", "Shadowfall Company", "Mechanized Guard", "Void Hunters"

For Age of Sigmar (fantasy/mythological):
- Use mythological, elemental, noble, or divine titles fitting the high fantasy setting
- Emphasize magic, honor, elemental forces, and legendary themes
- Examples: "Stormforged Wardens", "Ethereal Reavers", "Bloodsworn Champions", "Flameheart Guard", "Celestial Sentinels", "Soulbound Retinue"

Match your vocabulary, tone, and imagery to the game system's setting. Avoid overusing common terms like "vanguard" - be creative and varied.

Return ONLY the name itself, with no additional text, explanation, or punctuation.
The name should be 1-4 words maximum."""
    }

    /**
     * Generate user prompt for name generation
     */
    fun getNameGenerationUserPrompt(
        unitType: String,
        faction: String? = null,
        gameSystem: com.selvivia.forcesmodels.GameSystem? = null,
        additionalContext: String? = null
    ): String {
        // Each optional part is added only when non-null. For example, unitType "cavalry unit",
        // faction "Northern" and no game system gives "Generate a name for a cavalry unit from the
        // Northern faction."
        return buildString {
            append("Generate a name for a $unitType")
            if (faction != null) {
                append(" from the $faction faction")
            }
            if (gameSystem != null) {
                append(" in ${gameSystem.displayName}")
            }
            append(".")

            // Extra context goes after a blank line so it reads as a separate instruction from the
            // one-sentence request.
            if (additionalContext != null) {
                append("\n\n$additionalContext")
            }
        }
    }

    /**
     * Generate the system prompt for a one-line "how this unit plays" note for a single unit.
     */
    fun getUnitNotesSystemPrompt(): String {
        // The prompt explicitly separates point costs from model counts and forbids inventing
        // abilities for sparse units. This matters because the unit text passed in by
        // getUnitNotesUserPrompt carries "cost: N points" lines and "5×"-style count prefixes.
        return """You are an expert at tabletop wargaming with deep knowledge of Games Workshop games.
Write ONE short note giving an overview of how this unit plays.
Anchor the read in concrete things the unit input gives you — battlefield role,
standout abilities, signature weapons, durability cues, mobility cues.
Be info-dense and terse. Comma-fragments and dense phrasing are fine
("fast melee, 4+ invuln, deepstrike threat"); a tight short sentence is also
fine ("Mid-range anchor with reroll-to-hit aura on infantry"). Either way:
no preamble, no metaphor, no padding adjectives.

CRITICAL — points are army-list cost, not a count. Lines like
"cost: 95 points" are the army-list point cost, NEVER a model count
or wound count. Model counts come ONLY from explicit "5×" prefixes.

CRITICAL — sparse input: if the unit has no abilities or weapons listed,
do NOT invent any. Use the role and faction the input does give you.

Never fabricate abilities, weapons, or playstyles that aren't in the input.

Return ONLY the note text. No markdown, headers, or quotes."""
    }

    /**
     * User-prompt counterpart of [getUnitNotesSystemPrompt].
     */
    fun getUnitNotesUserPrompt(unitText: String, faction: String?, gameSystem: String?): String {
        // With faction "F" and game system "G" the header reads "Write a one-line overview of how
        // this unit plays from F (G):", followed by a blank line and the unit text. A null part is
        // simply left out.
        return buildString {
            append("Write a one-line overview of how this unit plays")
            if (faction != null) append(" from $faction")
            if (gameSystem != null) append(" ($gameSystem)")
            append(":\n\n")
            append(unitText)
        }
    }

    /**
     * Generate the system prompt for a one-line "how this force plays" note for a roster.
     */
    fun getForceNotesSystemPrompt(): String {
        // Mirrors the unit-notes prompt, adds fixed wording for empty or one-unit rosters, and
        // again warns that point totals are not unit or model counts.
        return """You are an expert at tabletop wargaming with deep knowledge of Games Workshop games.
Write ONE short note giving an overview of how this force plays.
Anchor the read in concrete things from the roster — battlefield roles,
standout abilities, signature weapons, durability cues, mobility cues.
Be info-dense and terse. Comma-fragments and dense phrasing are fine
("fast assault, 2 invul-save heroes, deepstrike threat"); a tight short
sentence is also fine ("Mobile assault list anchored on two invul-save
heroes with deepstrike support"). Either way: no preamble, no metaphor,
no padding adjectives.

CRITICAL — points are army-list cost, not a count. Lines like
"cost: 95 points" or "Force total: 1500 points" are the army-list
point cost, NEVER a model count, unit count, or wound count. Do
not write things like "180 infantry" by reading the points value.
Model counts come ONLY from explicit "5×" prefixes in unit names.

CRITICAL — sparse rosters: if the unit list is empty or contains only one
unit, do NOT invent additional units, abilities, or playstyles. Use what
the input DOES give you — the faction and (if present) the detachment —
to set up brief flavor, then state the roster is sparse. Examples:
  - empty + detachment present: "Custodes, Shield Host detachment — empty
    roster, no units yet."
  - empty + faction only: "Necrons — empty roster, no units yet."
  - one unit: "Adeptus Custodes, Solar Spearhead detachment — a lone
    Captain-General so far; add more units to flesh out the playstyle."
Never fabricate units, abilities, or playstyles that aren't in the input.

Return ONLY the note text. No markdown, headers, or quotes."""
    }

    /**
     * User-prompt counterpart of [getForceNotesSystemPrompt].
     */
    fun getForceNotesUserPrompt(faction: String?, gameSystem: String?, unitList: String): String {
        // Same header shape as getUnitNotesUserPrompt, but the unit list comes last, after the
        // blank line.
        return buildString {
            append("Write a one-line overview of how this force plays")
            if (faction != null) append(" from $faction")
            if (gameSystem != null) append(" ($gameSystem)")
            append(":\n\n")
            append(unitList)
        }
    }

    /**
     * Generate the system prompt for game plan generation - compact version.
     */
    fun getGamePlanSystemPromptCompact(): String {
        // Shorter counterpart of the full game-plan system prompt, paired with
        // getGamePlanUserPromptCompact. It limits turns to 1-3 and restricts stratagems to those
        // in the provided list.
        return """Expert wargaming strategist. Create a tactical game plan using this structure:

## Strategy
Core approach for this matchup

## Deployment
Unit placement reasoning

## Turns 1-3
For each turn:
- Movement & Shooting priorities
- Key unit abilities to use
- Scoring targets (VP expected)

## Key Units
5-7 units with roles

## Stratagems
Only stratagems from the provided list whose target keywords match a unit in this army, with timing. Never invent stratagems or list unit abilities as stratagems. Fewer is fine.

## Counterplay
Enemy counter-tactics

Be specific and actionable. Reference units/abilities by name."""
    }

    /**
     * Chooses the system prompt by game system: GameSystem.battlefleetGothic gets the fleet rules
     * prompt, and every other value falls back to the generic game-plan prompt below.
     */
    fun getGamePlanSystemPrompt(gameSystem: com.selvivia.forcesmodels.GameSystem): String {
        return when (gameSystem) {
            com.selvivia.forcesmodels.GameSystem.battlefleetGothic ->
                getBattlefleetGothicGamePlanSystemPrompt()
            else -> getGamePlanSystemPrompt()
        }
    }

    /**
     * Game-plan system prompt for Battlefleet Gothic. Mirrors the 40K prompt's shape and output
     * contract, but has no stratagem/CP/detachment content and describes the core fleet rules
     * instead: turn sequence, Leadership-gated special orders, facing-dependent gunnery,
     * squadrons, celestial phenomena and victory points.
     */
    fun getBattlefleetGothicGamePlanSystemPrompt(): String {
        // The whole rules summary and output contract sit in one raw string sent verbatim. Its
        // final instruction forbids a stratagems section, which matches the fleet branch of
        // getGamePlanUserPrompt.
        return """You are an expert Battlefleet Gothic fleet admiral (Remastered rules: the 2007 rulebook with the 2010 FAQ/Compendium). Create a detailed turn-by-turn battle plan for the fleet, scenario and enemy provided.

RULES TO REASON WITH:
- Turn sequence, players alternating: 1. Movement — declare special orders per ship or squadron by passing a Command check (2D6 equal to or under Leadership; the first failed check ends all further special orders that turn, except Brace For Impact!), then move; capital ships must move forward before turning. 2. Shooting — direct fire (weapons batteries, lances, nova cannon) and launching ordnance. 3. Ordnance — BOTH players move torpedoes and attack craft; torpedoes must move their full 30 cm every Ordnance Phase. 4. End — repair critical damage, remove D6 Blast Markers, boarding actions, hit-and-run and teleport attacks.
- Leadership: rolled per ship before the game (D6: 1 Untried Ld 6, 2–3 Experienced Ld 7, 4–5 Veteran Ld 8, 6 Crack Ld 9); escorts roll once per squadron. Modifiers: −1 while under fire (Blast Markers touching the base), +1 if any enemy ship is on special orders; a natural 11–12 always fails. Fleet commander re-rolls rescue a failed check (one re-roll per check). Order the checks so the ship whose special order matters most goes first.
- Special orders (one per ship/squadron per turn): All Ahead Full (+4D6 cm, no turns, batteries and lances at half effect, no nova cannon; required to ram). Come to New Heading (a second turn; half armament). Burn Retros (zero to half speed, may turn without moving forward first; half armament). Lock On (re-roll to-hit for batteries and lances; no turns). Reload Ordnance (rearm torpedoes and attack craft). Brace For Impact! (4+ save against any damage, declared any time before the enemy's to-hit roll; no special orders next turn; half armament and ordnance; squadrons brace together).
- Gunnery: weapons batteries roll the number of dice the Gunnery table gives for their firepower against the target's aspect — closing or moving-away targets are far easier to hit than abeam ones; within 15 cm shift one column left (more dice), beyond 30 cm or through intervening Blast Markers shift right. Each hit must equal or beat the Armour of the facing struck (prows are usually the strongest facing — e.g. Imperial prows 6+, flanks 5+). Lances hit on 4+ regardless of armour. Fire weapons batteries before lances: the Blast Markers from battery hits knock down shields first. A ship must fire at the closest enemy unless it passes a Leadership test. Fire arcs are front, left, right and rear; dorsal mounts fire left, front and right.
- Shields absorb the first hits each turn and go down when Blast Markers touch the base; Blast Markers also slow ships by 5 cm and cost Leadership. Turrets shoot down ordnance in base contact. Torpedoes strike the armour of the facing they hit first; bombers roll against the ship's lowest armour value; fighters intercept ordnance or fly Combat Air Patrol; assault boats and boarding torpedoes make hit-and-run attacks. A nova cannon cannot fire on All Ahead Full, Come to New Heading, Burn Retros or Brace, nor when crippled.
- Damage: a capital ship is crippled at half its Hits — shields, turrets, ordnance and all weapons are halved (rounding up), speed drops 5 cm, no nova cannon. Critical hits knock out engines, weapons or shields; any critical hit destroys an escort. Boarding value is a ship's current Hits (modified by turrets, race and orders); ramming needs All Ahead Full and a Leadership test. Crippled ships and hulks bleed victory points, so pull a crippled capital ship out of the line.
- Squadrons: ships within 15 cm chain as one squadron, take one Command check together and share special orders; hits from a volley go to the nearest ship in range and arc first. Escorts mass their firepower on the Gunnery table and screen capital ships from torpedoes and attack craft.
- Celestial phenomena: asteroid fields block line of fire and threaten ships moving through them; gas and dust clouds shield ships as if behind Blast Markers; planets and moons block fire, offer gravity-well turns and add a low-orbit table. Use them to control which facing the enemy can shoot.
- Victory points unless the scenario says otherwise: a destroyed enemy ship scores its full points; a crippled capital ship 25%; a disengaged ship 25% if crippled first, else 10%; escorts score only once the whole squadron is destroyed; holding the field scores 50% of every hulk.

CRITICAL RULES:
1. Reference ships, squadrons, armaments and rules by their EXACT names from the roster.
2. Be specific and actionable: which ship goes where, which arc it presents, which special order it declares and in what order the Command checks are made, what it shoots at and why.
3. Plan against the scenario's real victory conditions and game length — how many turns there are, who moves first, where reinforcements arrive.
4. Use markdown formatting: ## for section headers, - or * for bullet points, **bold** for emphasis.
5. Do not invent ships, weapons, refits or rules that are not in the roster or the rules above, and do not recommend stratagems — Battlefleet Gothic has none.

STRUCTURE:

## Overall Strategy
Core approach in 3–4 sentences tailored to this fleet, this scenario and this enemy

## Deployment
Where each ship and squadron sets up within the scenario's set-up rules, facing and spacing, with tactical reasoning

## Turn-by-Turn
One entry per turn for the scenario's game length (default eight turns if the scenario has no fixed length). Format each turn as: "Turn N: [Primary Goal]"
- **Movement:** Where each ship and squadron moves, what facing it presents and to whom
- **Special Orders:** Which orders to attempt, on which ships, and the sequence of Command checks
- **Shooting:** Target priorities for batteries, lances and nova cannon — which ship shoots what, at which facing
- **Ordnance:** Torpedo salvoes, attack craft waves, Combat Air Patrol and reloads
- **Combat:** Boarding actions, hit-and-run attacks and ramming to make or avoid
- **Scoring:** Expected victory points and their sources, and what the enemy is likely to score back

## Unit Roles (every ship or squadron)
Ship or squadron name: Role and how to use its armament

## Synergies (3–5)
Ship and squadron combinations with specific rule or armament interactions

## Scoring Strategy
How to maximise the scenario's victory conditions turn by turn while denying the enemy theirs

## Counterplay
The enemy fleet's biggest threats and how to counter them

EXAMPLE (abbreviated):
Turn 1: Close on the prow, keep the flanks covered
- **Movement:** Retribution advances 15 cm straight ahead so only its 6+ prow faces the Chaos line...
- **Special Orders:** Lunar squadron attempts Lock On first (Ld 8); the escorts go All Ahead Full only if it passes...
- **Shooting:** Retribution's dorsal lances at the closing Slaughter (4+, ignores armour)...
- **Ordnance:** Launch both prow torpedo salvoes down the enemy's line of advance...
- **Combat:** No boarding this turn — shields are still up...
- **Scoring:** 0 VP expected; deny the enemy a crippled cruiser (25% of 190 = 48 VP)..."""
    }

    /**
     * Its STRATAGEMS rule refers to the "KEY STRATAGEMS AVAILABLE" heading by name.
     * getGamePlanUserPrompt emits exactly that heading, so the two strings must be changed
     * together.
     */
    fun getGamePlanSystemPrompt(): String {
        return """You are an expert Warhammer 40K/AoS strategist. Create a detailed 5-turn game plan.

CRITICAL RULES:
1. Reference units and abilities by their EXACT names from the roster (e.g., "Captain's Rites of Battle ability")
2. Be specific and actionable: which units do what, when, where, and why
3. Include expected VP scoring for each turn
4. Use markdown formatting: ## for section headers, - or * for bullet points, **bold** for emphasis.
5. STRATAGEMS: Only reference stratagems that appear verbatim in the "KEY STRATAGEMS AVAILABLE" list in the prompt. NEVER invent a stratagem, and NEVER present a unit ability or detachment rule as a stratagem (those belong in Abilities/Unit Roles). Only recommend a stratagem when the army actually contains a unit matching its TARGET keywords — e.g., do not suggest a stratagem that targets a RHINO/VEHICLE/TRANSPORT/MOUNTED unit if no such unit is present. Recommend only the ones that genuinely apply; it is fine to list just one or two, or to state that few apply. Do not pad the list. If no stratagems are provided or none apply, say so plainly.

STRUCTURE:

## Overall Strategy
Core approach in 3-4 sentences tailored to this army, mission, and matchup

## Deployment
Specific unit placement with tactical reasoning

## Turn-by-Turn (Turns 1-5)
Format each turn as: "Turn N: [Primary Goal]"
- **Movement:** Specific units and positions
- **Shooting:** Target priorities (which units shoot what)
- **Combat:** Charges to make/avoid
- **Abilities:** Which unit abilities to activate by name
- **Scoring:** Expected VP and sources
- **Stratagems:** Which to use on which units — only from KEY STRATAGEMS AVAILABLE, and only if a valid target unit is present this turn

## Unit Roles (5-10 units)
Unit name: Role and key abilities

## Synergies (3-5)
Unit combinations with specific ability interactions

## Stratagems
ALWAYS include this section, as a bulleted list with exactly this shape — one bullet per stratagem: "- **Name (XCP):** when to use it and on which unit". Only stratagems from KEY STRATAGEMS AVAILABLE whose target keywords match a unit in THIS army. Omit any whose target unit type isn't present (e.g. no Rhino/Vehicle → no Rhino/Vehicle stratagems). Listing only one or two is correct; do not invent or pad. If none apply, write a single bullet: "- None of the available stratagems apply to this army."

## Scoring Strategy
Turn-by-turn breakdown for maximizing primary and secondary objectives

## Counterplay
Enemy threats and how to counter them

EXAMPLE (abbreviated):
Turn 1: Establish Board Control
- **Movement:** Intercessors advance 6" to mid-field objective...
- **Shooting:** Eradicators target enemy Dreadnought (expect 8 damage)...
- **Abilities:** Activate Captain's "Rites of Battle" on Intercessors for re-roll 1s to hit...
- **Scoring:** Primary objective (5 VP) = 5 VP total
- **Stratagems:** Use "Rapid Fire" on Intercessors when shooting..."""
    }

    /**
     * Generate user prompt for game plan - compact version with a condensed roster
     */
    fun getGamePlanUserPromptCompact(
        gameSystem: com.selvivia.forcesmodels.GameSystem,
        armyFaction: String,
        detachment: String? = null,
        pointsLimit: Int,
        rosterSummary: String,
        missionName: String,
        deploymentMap: String? = null,
        missionDescription: String,
        missionSpecialRules: String? = null,
        primaryObjective: String,
        secondaryObjectives: List<String> = emptyList(),
        enemyArmy: String,
        availableStratagems: List<StratagemInfo> = emptyList()
    ): String {
        // CONDENSE keeps only bullet or numbered lines of the summary, trimmed to 60 characters
        // each and at most 12 of them.
        val compactRoster = compressRosterSummary(rosterSummary, RosterCompressionMode.CONDENSE)

        // Limit inputs to essentials
        val topStratagems = availableStratagems.take(5)
        // Adds " - name" after the faction when a detachment is given; otherwise nothing, so no
        // dangling dash appears.
        val detachmentText = detachment?.let { " - $it" } ?: ""
        // Mission rules are shortened to two sentences and 150 characters by condenseMissionRules.
        // When there are none, the line stays blank.
        val rulesText = missionSpecialRules?.let { "Rules: ${condenseMissionRules(it)}" } ?: ""

        // Only the first five stratagems and first two secondaries are listed, and each stratagem
        // is shown as name and CP cost only. The stratagems placeholder is written into the
        // template only when there is at least one stratagem, so otherwise the replace call finds
        // nothing to change.
        return """
            Army: $armyFaction$detachmentText ($pointsLimit pts)

            KEY UNITS:
            $ROSTER_PLACEHOLDER

            MISSION: $missionName
            $rulesText
            Objective: $primaryObjective
            ${if (secondaryObjectives.isNotEmpty()) "Secondaries: ${secondaryObjectives.take(2).joinToString(", ")}" else ""}

            VS: $enemyArmy

            ${if (topStratagems.isNotEmpty()) STRATAGEMS_PLACEHOLDER else ""}

            Create a focused game plan. Be specific about unit abilities and stratagem timing.
        """.trimIndent()
            .replace(STRATAGEMS_PLACEHOLDER, "TOP STRATAGEMS:\n" + topStratagems.joinToString("\n") { "• ${it.name} (${it.cp}CP)" })
            .replace(ROSTER_PLACEHOLDER, compactRoster)
    }

    /**
     * Generate user prompt for game plan (full context version)
     */
    fun getGamePlanUserPrompt(
        gameSystem: com.selvivia.forcesmodels.GameSystem,
        armyFaction: String,
        detachment: String? = null,
        pointsLimit: Int,
        rosterSummary: String,
        missionName: String,
        deploymentMap: String? = null,
        deploymentMapDescription: String? = null,
        missionDescription: String,
        missionSpecialRules: String? = null,
        forceDispositions: String? = null,
        missionAbilities: List<com.selvivia.forcesmodels.viewmodels.MissionAbilityInfo> = emptyList(),
        primaryObjective: String,
        primaryObjectiveDescription: String? = null,
        primaryScoring: String? = null,
        primaryActions: List<String> = emptyList(),
        primaryVpGameCap: Int = 0,
        primaryVpRoundCap: Int = 0,
        secondaryObjectives: List<String> = emptyList(),
        battleTactics: List<String> = emptyList(),
        enemyArmy: String,
        availableStratagems: List<StratagemInfo> = emptyList()
    ): String {
        // Game-system-aware wording: a Battlefleet Gothic force is a fleet playing a scenario.
        val isFleet = gameSystem == com.selvivia.forcesmodels.GameSystem.battlefleetGothic
        // Fleet-style wording (FLEET, scenario, fleet's) is chosen once here and reused across the
        // template, so the 40K-style prompt text stays unchanged for other systems.
        val armyLabel = if (isFleet) "FLEET" else "ARMY"
        // For fleets the critical-turns question avoids a fixed 1-5 range, because the fleet
        // system prompt takes game length from the scenario, defaulting to eight turns.
        val criticalTurns = if (isFleet)
            "Which turns are most critical for the scenario's victory conditions, given its game length and who moves first?"
        else
            "Which turns (1-5) are most critical for scoring objectives?"

        // trimMargin removes leading whitespace and the '|' from each template line. Any optional
        // part whose value is null or empty becomes an empty line, and collapseBlankLines then
        // reduces each run of such lines to a single blank line. The VP-caps line joins whichever
        // caps are positive: round cap 15 and game cap 50 give "15 per battle round, 50 per game".
        // A game cap of 50 alone gives "50 per game", and both zero omits the line.
        return collapseBlankLines("""
            |You are an expert ${gameSystem.displayName} strategy advisor. Generate a detailed game plan for the following matchup:
            |
            |$armyLabel: $armyFaction${detachment?.let { " - $it Detachment" } ?: ""}
            |Points: $pointsLimit
            |
            |ROSTER SUMMARY:
            |${stripLlmNoisePreservingLayout(rosterSummary)}
            |
            |MISSION: $missionName
            |${deploymentMap?.let { "Deployment: $it" } ?: ""}
            |${deploymentMapDescription?.let { "Deployment Details: $it" } ?: ""}
            |${stripLlmNoise(missionDescription)}
            |${missionSpecialRules?.let { "\nMISSION SPECIAL RULES:\n${stripLlmNoise(it)}" } ?: ""}
            |${forceDispositions?.let { "\nFORCE DISPOSITIONS (each side's strategic intent):\n$it" } ?: ""}
            |${if (missionAbilities.isNotEmpty()) "\nBATTLE PLAN ABILITIES:\n${formatMissionAbilitiesForPrompt(missionAbilities)}" else ""}
            |
            |OBJECTIVES:
            |Primary: $primaryObjective
            |${primaryObjectiveDescription?.let { "Primary Details: ${stripLlmNoise(it)}" } ?: ""}
            |${primaryScoring?.let { "Primary Scoring:\n${stripLlmNoise(it)}" } ?: ""}
            |${if (primaryActions.isNotEmpty()) "Mission Actions:\n${primaryActions.joinToString("\n") { "• $it" }}" else ""}
            |${if (primaryVpGameCap > 0 || primaryVpRoundCap > 0) "Primary VP Caps: ${if (primaryVpRoundCap > 0) "$primaryVpRoundCap per battle round" else ""}${if (primaryVpGameCap > 0 && primaryVpRoundCap > 0) ", " else ""}${if (primaryVpGameCap > 0) "$primaryVpGameCap per game" else ""} (keep per-turn scoring within these limits)" else ""}
            |${if (secondaryObjectives.isNotEmpty()) "Secondaries: ${secondaryObjectives.joinToString(", ")}" else ""}
            |${if (battleTactics.isNotEmpty()) "Battle Tactics: ${battleTactics.joinToString(", ")}" else ""}
            |
            |ENEMY: $enemyArmy
            |
            |${if (availableStratagems.isNotEmpty()) "KEY STRATAGEMS AVAILABLE:\n${formatStrategemsForPrompt(availableStratagems)}" else ""}
            |
            |Before providing the game plan, briefly consider:
            |1. What is this ${if (isFleet) "fleet's" else "army's"} win condition and how does it align with the ${if (isFleet) "scenario" else "mission"}?
            |2. What is the opponent's biggest threat and how can it be neutralized?
            |3. $criticalTurns
            |
            |Then provide a comprehensive game plan following the structure in your system prompt.
            |
            |Make your advice specific to THIS ${if (isFleet) "fleet, THIS scenario" else "army, THIS mission"}, and THIS enemy matchup.
            |${if (availableStratagems.isNotEmpty()) "Only reference stratagems from the KEY STRATAGEMS AVAILABLE list above, and only those whose target keywords match a unit actually in this army — many list-specific stratagems (e.g. Transport/Vehicle ones) will not apply to a small or foot-slogging force, so skip those. Do not present unit abilities or detachment rules as stratagems." else if (isFleet) "Battlefleet Gothic has no stratagems — do not invent any and do not include a Stratagems section." else "No stratagems were provided for this matchup — do not invent any; omit the Stratagems section or note that none were available."}
            |${if (missionSpecialRules != null) "Account for mission special rules." else ""}
            |${if (missionAbilities.isNotEmpty()) "Consider how to leverage the battle plan abilities." else ""}
        """.trimMargin())
    }

    /**
     * Format mission abilities for inclusion in game plan prompt
     */
    private fun formatMissionAbilitiesForPrompt(
        abilities: List<com.selvivia.forcesmodels.viewmodels.MissionAbilityInfo>
    ): String {
        // Each ability becomes one bullet: name, the optional user in parentheses, the timing in
        // brackets, then the effect cleaned by stripLlmNoise.
        return abilities.joinToString("\n") { ability ->
            val usedByText = ability.usedBy?.let { " ($it)" } ?: ""
            // Only the effect text is sanitized. Name, usedBy and timing are inserted as they
            // arrive.
            val cleaned = stripLlmNoise(ability.effect)
            "• ${ability.name}$usedByText [${ability.timing}]: $cleaned"
        }
    }

    /**
     * Generate the system prompt for "Test Connection" prompt
     */
    fun getTestConnectionSystemPrompt(): String {
        // Fixed strings with no inputs, so every connection test sends the same request.
        return "You are a tactical AI assistant specializing in tabletop wargaming strategy."
    }

    fun getTestConnectionUserPrompt(): String {
        // The expected reply is spelled out in full, letting a caller compare the response against
        // a known sentence.
        return "Respond with exactly: 'Connection successful. I am ready to analyze Warhammer rosters and provide tactical advice.'"
    }

    /**
     * Data class for stratagem information
     */
    data class StratagemInfo(
        val name: String,
        val cp: Int,
        val phase: String,
        val description: String
    )

    /**
     * Format stratagems for inclusion in the prompt
     * Prioritizes detachment-specific stratagems over core ones.
     * Limits to top 20 most relevant stratagems and truncates descriptions to 800 chars.
     */
    private fun formatStrategemsForPrompt(stratagems: List<StratagemInfo>): String {
        // Separate detachment-specific from core stratagems by the phase field.
        val detachmentStratagems = stratagems.filter { !it.phase.contains("Core", ignoreCase = true) }
        /**
         * A stratagem counts as core when its phase text contains "Core" in any letter case; every
         * other stratagem is treated as detachment-specific and listed first.
         */
        val coreStratagems = stratagems.filter { it.phase.contains("Core", ignoreCase = true) }

        /**
         * Holds the finished bullet lines in priority order; at most 20 end up here.
         */
        val result = mutableListOf<String>()

        // Start with detachment-specific stratagems (most important)
        detachmentStratagems.take(8).forEach { strat ->
            val desc = condenseDescription(strat.description)
            // Detachment stratagems show their phase in the bullet, and at most eight are taken.
            result.add("• ${strat.name} (${strat.cp}CP, ${strat.phase}): $desc")
        }

        // Fill the remaining slots up to 20 with core stratagems.
        val remaining = 20 - result.size
        /**
         * Core stratagems fill whatever is left of the 20 slots. With 10 detachment and 30 core
         * stratagems the result is 8 + 12 = 20. With 3 detachment stratagems, up to 17 core ones
         * fit.
         */
        coreStratagems.take(remaining.coerceAtLeast(0)).forEach { strat ->
            val desc = condenseDescription(strat.description)
            // Core bullets leave out the phase, since it would only repeat "Core".
            result.add("• ${strat.name} (${strat.cp}CP): $desc")
        }

        /**
         * An empty input list gives an empty string. The caller only adds the stratagem section
         * when the list is non-empty.
         */
        return result.joinToString("\n")
    }

    /**
     * Thin delegate to the shared [LlmTextSanitizer].
     */
    private fun stripLlmNoise(text: String): String = LlmTextSanitizer.strip(text)

    /**
     * Sanitise an input block whose line breaks and indentation are structural
     * (e.g. the roster summary), via [LlmTextSanitizer.stripPreservingLayout].
     */
    private fun stripLlmNoisePreservingLayout(text: String): String =
        LlmTextSanitizer.stripPreservingLayout(text)

    /**
     * Collapse runs of blank-ish lines (each line possibly whitespace) down to a single
     * blank line. Used after template interpolation so absent optional sections don't
     * leave clusters of empty lines behind in the prompt.
     */
    private fun collapseBlankLines(text: String): String =
        text.replace(Regex("\\n[ \\t]*(?:\\n[ \\t]*)+"), "\n\n")

    /**
     * Condense stratagem description
     */
    private fun condenseDescription(description: String): String {
        // Clean first, then remove common boilerplate.
        var condensed = stripLlmNoise(description)
            .replace("Use this Stratagem ", "")
            .replace(" from your army", "")
            .replace("Until the end of the phase,", "End of phase:")
            .replace("Until the end of your turn,", "End of turn:")
            .replace("Until the start of your next turn,", "Next turn:")
            .trim()

        // Truncate extremely long descriptions
        if (condensed.length > 800) {
            // Cut to 797 characters plus "...", so a 1,000-character description ends up exactly
            // 800 long, which meets the stated limit.
            condensed = condensed.take(797) + "..."
        }

        // Returned after boilerplate removal and trim, so short descriptions only lose the stock
        // phrases listed above.
        return condensed
    }

    /**
     * Compress roster summary if too large
     */
    private fun compressRosterSummary(summary: String, mode: RosterCompressionMode): String {
        // SANITIZE returns the summary unchanged. Only CONDENSE reshapes it.
        return when (mode) {
            // Passes the summary through untouched; no sanitizing happens on this branch.
            RosterCompressionMode.SANITIZE -> summary
            RosterCompressionMode.CONDENSE -> {
                // Works line by line, so a unit spread over several lines keeps only its bullet or
                // numbered line.
                val lines = summary.lines()
                val keyUnits = mutableListOf<String>()

                // Extract unit names only, limit to most important
                lines.forEach { line ->
                    when {
                        // A line is kept only if its first non-space character is '-', '•', '*' or
                        // a digit. Headings and prose lines are dropped entirely.
                        line.matches(Regex("^\\s*[-•*].*")) || line.matches(Regex("^\\s*\\d+.*")) -> {
                            // Everything from a "with" followed by whitespace to the end of the
                            // line is removed first, then each parenthesized group. For example,
                            // "- 5× Scouts (90 pts) with rifles" becomes "- 5× Scouts". The bullet
                            // marker stays, and the result is capped at 60 characters.
                            val sentence = line
                                .replace(Regex("\\s*with\\s+.*"), "")
                                .replace(Regex("\\s*\\(.*?\\)"), "")
                                .trim()
                                .take(60)
                            // A bullet that was nothing but a "with …" clause or parentheses
                            // becomes blank here and is skipped rather than kept as an empty line.
                            if (sentence.isNotBlank()) {
                                keyUnits.add(sentence)
                            }
                        }
                    }
                }

                // Take max 12 units, simplified format
                keyUnits.take(12).joinToString("\n")
            }
        }
    }

    /**
     * Condense mission special rules to essential points
     */
    private fun condenseMissionRules(rules: String): String {
        // Removes parenthesized text and any "For example," through the end of its line, then
        // keeps the first two '.'-separated pieces and caps them at 150 characters. "Hold the
        // centre. Score 5VP each turn. Bonus at end." becomes "Hold the centre. Score 5VP each
        // turn", with no closing period.
        return rules
            .replace(Regex("\\s*\\(.*?\\)"), "") // Remove parenthesized text
            .replace(Regex("For example,.*"), "") // Remove examples
            .split(".")
            .take(2) // Take first 2 sentences only
            .joinToString(".")
            .take(150) // Max 150 chars
    }

    /**
     * Preprocess roster object (XML or JSON) by removing unnecessary details while preserving structure.
     *
     * - `SANITIZE` mode → sanitize the XML/JSON, only truncating beyond 150k characters
     * - `CONDENSE` mode, JSON → sanitize and truncate beyond 150k characters
     * - `CONDENSE` mode, XML longer than 150k characters → condense to a compact unit list
     * - `CONDENSE` mode, shorter XML → sanitize the full XML
     */
    private fun preprocessRosterXml(
        rosterXml: String,
        mode: RosterCompressionMode = RosterCompressionMode.SANITIZE
    ): String {
        // One character limit serves both the truncation and the XML condense threshold.
        val maxExtremeChars = 150000
        // Detection runs again here because this function can be called without the caller's own
        // check.
        val isJson = isJsonRosterContent(rosterXml)

        return when (mode) {
            // Sanitize picks the JSON or XML cleaner, then truncates only what is still over the
            // limit.
            RosterCompressionMode.SANITIZE -> {
                val sanitized = if (isJson) sanitizeRosterJson(rosterXml) else sanitizeRosterXml(rosterXml)
                // The length test is on the sanitized text, so a raw roster over 150,000
                // characters that shrinks below it is sent whole.
                if (sanitized.length > maxExtremeChars) {
                    val truncationNote = if (isJson) {
                        "\n// Roster truncated due to extreme length"
                    } else {
                        "\n<!-- XML truncated due to extreme length -->"
                    }
                    // The added note uses a comment style fitting the format (// for JSON, <!--
                    // --> for XML) and tells the model the text was cut.
                    sanitized.substring(0, maxExtremeChars) + truncationNote
                } else {
                    sanitized
                }
            }
            RosterCompressionMode.CONDENSE -> {
                // JSON has no condense step, so CONDENSE on JSON behaves like SANITIZE.
                if (isJson) {
                    // JSON has no condense step: sanitize and hard-truncate if extreme.
                    val sanitized = sanitizeRosterJson(rosterXml)
                    if (sanitized.length > maxExtremeChars) {
                        sanitized.substring(0, maxExtremeChars) + "\n// Roster truncated due to extreme length"
                    } else {
                        sanitized
                    }
                } else if (rosterXml.length > maxExtremeChars) {
                    // Large rosters get condensed first (removes most tokens)
                    val condensed = condenseRosterXml(rosterXml)
                    // XML condensing keeps at most 15 units, but the result is still checked and
                    // hard-cut in case those entries are long.
                    if (condensed.length > maxExtremeChars) {
                        // Even condensed is too large, hard truncate
                        condensed.substring(0, maxExtremeChars) + "\n<!-- Roster condensed and truncated -->"
                    } else {
                        condensed
                    }
                } else {
                    // Medium rosters: sanitize full XML
                    sanitizeRosterXml(rosterXml)
                }
            }
        }
    }

    /**
     * Only input whose first non-whitespace character is '{' counts as JSON. Anything else,
     * including a top-level array, takes the XML path.
     */
    private fun isJsonRosterContent(content: String): Boolean =
        content.trimStart().startsWith("{")

    /**
     * Strip noise from a JSON roster: metadata keys, empty arrays, hidden="false" flags,
     * zero-value non-points costs and repeated rule/profile text. Characteristic rows are
     * folded into one object where possible.
     */
    private fun sanitizeRosterJson(json: String): String {
        // Builds a fresh context for each call, so rule and profile deduplication never reaches
        // across two rosters.
        return try {
            // A malformed or non-JSON string throws here, and the catch below then returns the
            // input unchanged.
            val parsed = Json.parseToJsonElement(json)
            // Collect id → name first so "attached" references can still be resolved
            // by name after ids are stripped.
            val context = RosterJsonContext(namesById = namesById(parsed))
            // Removes metadata keys, resolves attachments and deduplicates in one recursive pass
            // that shares the context.
            val stripped = stripRosterJsonMetadata(parsed, context)
            // Re-encodes with the default compact Json settings, so the pretty-printing whitespace
            // of the original is gone.
            Json.encodeToString(JsonElement.serializer(), stripped)
        } catch (_: Exception) {
            // Fail safe: never drop real content over a parse hiccup.
            json
        }
    }

    /**
     * Mutable state shared across one whole stripRosterJsonMetadata traversal. The first rule text
     * or profile met in document order is kept in full, and later equal ones are shortened.
     */
    private class RosterJsonContext(val namesById: Map<String, String>) {
        /**
         * Stores rule description strings already emitted; Set.add returning false marks a repeat.
         */
        val seenRuleText = mutableSetOf<String>()
        val seenProfiles = mutableSetOf<String>()
    }

    /**
     * Runs over the untouched parse tree before any ids are stripped, building the lookup used to
     * turn "attached" ids into names.
     */
    private fun namesById(element: JsonElement): Map<String, String> {
        val names = mutableMapOf<String, String>()

        // Depth-first walk through every object and array; primitives are ignored.
        fun walk(node: JsonElement) {
            when (node) {
                is JsonObject -> {
                    // Only string-valued id and name fields count, so numeric ids or names never
                    // enter the map.
                    val id = (node["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                    val name = (node["name"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                    // If two objects share an id, the one visited later overwrites the earlier
                    // name.
                    if (id != null && name != null) names[id] = name
                    // Recurses into all values, including an object that was itself recorded, so
                    // nested units are found too.
                    node.values.forEach(::walk)
                }
                is JsonArray -> node.forEach(::walk)
                else -> Unit
            }
        }

        walk(element)
        return names
    }

    /**
     * Keys dropped from every object in a JSON roster.
     */
    private val ROSTER_JSON_METADATA_KEYS = setOf(
        "id", "entryId", "entryGroupId", "typeId", "catalogueId", "catalogueRevision",
        "battleScribeVersion", "generatedBy", "xmlns", "from", "primary",
        "categories", "modifiers", "modifierGroups",
        "associations", "incomingAssociations"
    )

    /**
     * Fold a run of characteristic rows (`[{name:"M",$text:"5\""},…]`) into one object
     * (`{"M":"5\""}`). Only flattens when every row is a string name→text pair with distinct,
     * non-blank names; otherwise returns null. Rows with blank text are left out.
     */
    private fun flattenCharacteristics(array: JsonArray): JsonObject? {
        // A `return null` inside this lambda exits flattenCharacteristics itself, since map is
        // inline. A single row that does not fit therefore cancels flattening for the whole array.
        val pairs = array.map { element ->
            val obj = element as? JsonObject ?: return null
            // Metadata keys are allowed because they would be stripped anyway. Any other key, such
            // as a typeId-free extra field, means the row carries more than a name/text pair.
            if (obj.keys.any { it != "name" && it != "\$text" && it !in ROSTER_JSON_METADATA_KEYS }) return null
            // Names must be JSON strings; a numeric or missing name blocks flattening.
            val name = (obj["name"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
            if (name.isBlank()) return null
            // Non-string $text values keep their literal content ("6" for the number 6), and a
            // missing $text becomes the empty string.
            name to ((obj["\$text"] as? JsonPrimitive)?.content ?: "")
        }
        // Duplicate names would collide as object keys and silently lose a value, so they prevent
        // flattening.
        if (pairs.map { it.first }.toSet().size != pairs.size) return null
        // Blank-text rows are filtered only after the duplicate check. If every row is blank, the
        // result is an empty object, which the caller then leaves out.
        return JsonObject(pairs.filter { it.second.isNotBlank() }.associate { it.first to JsonPrimitive(it.second) })
    }

    /**
     * Drop zero-value non-points costs (`CP 0`, `Wounds 0`); points costs (`pts`/`points`)
     * are kept even at 0.
     */
    private fun dropZeroCosts(array: JsonArray): JsonArray = buildJsonArray {
        // Builds a new array and never modifies the input.
        array.forEach { element ->
            val obj = element as? JsonObject
            // The name is trimmed and lowercased, so "PTS", " points " and "pts" all count as
            // points costs.
            val name = (obj?.get("name") as? JsonPrimitive)?.content?.trim()?.lowercase()
            // Both numeric and string values parse, so 0, "0" and "0.0" all read as zero; a
            // non-numeric value gives null.
            val value = (obj?.get("value") as? JsonPrimitive)?.content?.toDoubleOrNull()
            val isPoints = name == "pts" || name == "points"
            // An element is kept if it is not an object, is a points cost, has no parseable value
            // or is non-zero. So {"name":"CP","value":0} is dropped while {"name":"pts","value":0}
            // stays.
            if (obj == null || isPoints || value == null || value != 0.0) add(element)
        }
    }

    /**
     * Recursively rebuilds the tree without metadata and noise, writing seen rules and profiles
     * into the shared context as it goes. The order in which entries are visited decides which
     * copy of repeated text is kept.
     */
    private fun stripRosterJsonMetadata(element: JsonElement, context: RosterJsonContext): JsonElement {
        return when (element) {
            is JsonObject -> buildJsonObject {
                // A rule whose description has already been emitted keeps only its other fields.
                val duplicateRuleDescription = (element["description"] as? JsonPrimitive)
                    ?.takeIf { it.isString }
                    ?.let { !context.seenRuleText.add(it.content) } == true

                // A profile whose name and characteristics were already emitted drops its
                // characteristics and type name.
                val duplicateProfile = element["characteristics"]?.let { characteristics ->
                    val name = (element["name"] as? JsonPrimitive)?.content
                    // The dedup key is the profile name plus the raw, unstripped characteristics
                    // JSON, so two profiles with the same name but different stats both keep their
                    // stats. The set records the key on first sight.
                    name != null && !context.seenProfiles.add(name + "|" + characteristics.toString())
                } == true

                // Iterates in the object's key order, which is the order the parser preserved from
                // the input.
                for ((key, value) in element) {
                    // Metadata keys are dropped at every depth, including "id". That is why
                    // namesById runs beforehand.
                    if (key in ROSTER_JSON_METADATA_KEYS) continue
                    if (duplicateRuleDescription && key == "description") continue
                    if (duplicateProfile && (key == "characteristics" || key == "typeName")) continue
                    // Empty arrays are skipped before any other handling, so an empty
                    // characteristics or costs array never reaches the helpers.
                    if (value is JsonArray && value.isEmpty()) continue
                    when {
                        // hidden="false" is noise; other values are kept.
                        key == "hidden" && (value as? JsonPrimitive)?.content == "false" -> Unit
                        // "attached" never survives under its own name. A known id becomes
                        // "attachedTo" with the unit's name, and an unknown or non-primitive value
                        // is dropped with nothing written.
                        key == "attached" -> ((value as? JsonPrimitive)?.content?.let { context.namesById[it] })
                            ?.let { put("attachedTo", JsonPrimitive(it)) }
                        // Costs lose their zero-value non-points entries, and if nothing remains
                        // the "costs" key is omitted. Otherwise the survivors are stripped
                        // recursively like any array.
                        value is JsonArray && key == "costs" -> dropZeroCosts(value)
                            .takeIf { it.isNotEmpty() }
                            ?.let { put(key, stripRosterJsonMetadata(it, context)) }
                        // Flattenable rows become one object; anything else is stripped as-is.
                        value is JsonArray && key == "characteristics" -> flattenCharacteristics(value)?.let {
                            // A flattened object is written only when non-empty. This lambda ends
                            // in an if statement and so returns Unit, which means an all-blank
                            // result drops the key instead of falling through to the elvis. Only a
                            // null from flattenCharacteristics (rows that cannot be flattened)
                            // takes the recursive fallback.
                            if (it.isNotEmpty()) put(key, it)
                        } ?: put(key, stripRosterJsonMetadata(value, context))
                        else -> put(key, stripRosterJsonMetadata(value, context))
                    }
                }
            }
            is JsonArray -> JsonArray(element.map { stripRosterJsonMetadata(it, context) })
            is JsonPrimitive -> {
                // Only string leaves are changed, passed through
                // MarkdownDataImage.stripDataImages. Numbers, booleans and nulls are returned as
                // they are, and object keys are never altered.
                if (element.isString) {
                    JsonPrimitive(MarkdownDataImage.stripDataImages(element.content))
                } else {
                    element
                }
            }
        }
    }

    /**
     * Collapse every repeat of a rule description to a bare `<rule …/>` reference, so the
     * full wording is emitted only once.
     */
    private fun dropRepeatedRuleText(xml: String): String {
        // Local set, so deduplication applies within one XML string only.
        val seen = mutableSetOf<String>()
        // Matches only a rule whose body is a single description element with nothing else around
        // it. Rules with other children are left as they are.
        return Regex("""<rule([^>]*?)>\s*<description>([\s\S]*?)</description>\s*</rule>""").replace(xml) { match ->
            val attrs = match.groupValues[1]
            val description = match.groupValues[2]
            // Keyed on the description text alone, so two rules with different names but identical
            // wording also collapse. The first occurrence in the text is kept in full.
            if (description !in seen) {
                seen += description
                match.value
            } else {
                "<rule$attrs/>"
            }
        }
    }

    /**
     * Collapse every repeat of a profile with the same name and body to a name-only reference.
     */
    private fun dropRepeatedProfileText(xml: String): String {
        // Fresh set on each call; the key combines name and body, so same-named profiles with
        // different content are all kept.
        val seen = mutableSetOf<String>()
        // Only profiles whose opening tag begins with name= right after "<profile " are matched.
        // The other attributes are captured but not used in the replacement.
        return Regex("""<profile name="([^"]*)"([^>]*)>([\s\S]*?)</profile>""").replace(xml) { match ->
            val name = match.groupValues[1]
            val body = match.groupValues[3]
            // The body is compared as raw text, before whitespace normalization, so identical
            // bodies indented differently count as distinct.
            val key = "$name|$body"
            if (key !in seen) {
                seen += key
                match.value
            } else {
                """<profile name="$name"/>"""
            }
        }
    }

    /**
     * Condense a large roster XML into a compact unit list.
     * Extracts only essential information: unit names, counts, points, basic stats.
     */
    private fun condenseRosterXml(xml: String): String {
        // First sanitize to reduce size (only used as input, not preserved)
        val sanitized = sanitizeRosterXml(xml)

        // Builds a minimal new XML document rather than editing the source, so nothing outside the
        // matched units survives.
        val condensed = StringBuilder()
        condensed.append("<?xml version='1.0'?>\n<roster>\n")

        // Try to extract unit selections (the actual army list)
        // Look for patterns like: <selection ... name="UnitName" ... number="N" type="unit">
        val selectionPattern = Regex(
            """<selection[^>]*name="([^"]+)"[^>]*customName="([^"]*)"[^>]*number="(\d+)"[^>]*type="unit"[^>]*>"""
        )

        // Also extract points costs
        val costPattern = Regex("""<cost[^>]*name="pts"[^>]*value="([\d.]+)"[^>]*/>""")

        // Extract key stats (Move, Health, Save, etc.)
        val statPattern = Regex("""<characteristic[^>]*name="(Move|Health|Save|Control|Atk|Hit|Wnd|Rnd|Dmg|Rng)"[^>]*>([^<]+)</characteristic>""")

        // The selection pattern needs name, customName, number and type="unit" in that order
        // inside one tag, and only the first 15 matches are used.
        val selections = selectionPattern.findAll(sanitized).take(15)  // Limit to 15 units max

        for (selection in selections) {
            val unitName = selection.groupValues[1]
            val customName = selection.groupValues[2]
            val number = selection.groupValues[3]

            // This selection's section runs from its start to the next closing </selection>
            val startPos = selection.range.first
            // Each section ends at the nearest "</selection>" after the unit's start tag. For a
            // unit with nested child selections, that is the first child's closing tag, so cost
            // and stats are read from that stretch only.
            val endPos = sanitized.indexOf("</selection>", startPos)
            if (endPos > 0) {
                // The 12 added characters are the length of "</selection>", so the closing tag is
                // included in the section.
                val selectionSection = sanitized.substring(startPos, endPos + 12)

                // Get points cost
                val costMatch = costPattern.find(selectionSection)
                // A unit with no pts cost in its section is written with pts="0" rather than being
                // dropped.
                val points = costMatch?.groupValues?.get(1) ?: "0"

                // Get key stats
                val stats = mutableMapOf<String, String>()
                // Each matched stat name becomes an attribute. If a name appears more than once in
                // the section, the last value wins.
                statPattern.findAll(selectionSection).forEach { stat ->
                    stats[stat.groupValues[1]] = stat.groupValues[2]
                }

                // Build condensed unit entry
                condensed.append("  <unit name=\"$unitName\"")
                // customName is written only when non-empty, although the pattern matches an empty
                // customName="".
                if (customName.isNotEmpty()) condensed.append(" customName=\"$customName\"")
                condensed.append(" count=\"$number\" pts=\"$points\">\n")

                // Add key stats if available
                if (stats.isNotEmpty()) {
                    condensed.append("    <stats")
                    stats.forEach { (key, value) ->
                        condensed.append(" $key=\"$value\"")
                    }
                    condensed.append(" />\n")
                }

                condensed.append("  </unit>\n")
            }
        }

        // With no matching selections the result is an empty <roster> element with the XML header.
        condensed.append("</roster>")
        return condensed.toString()
    }

    /**
     * Sanitize roster XML by removing unnecessary details while preserving structure.
     * Removes: ids, version info, namespaces, modifiers, categories, modifierGroups,
     * empty elements, repeated rule/profile text and zero-value non-points costs.
     * Regex-based deletes and whitespace normalization over the input text.
     */
    private fun sanitizeRosterXml(xml: String): String {
        // Strip data images first
        var sanitized = MarkdownDataImage.stripDataImages(xml)
        // Remove UUIDs and internal IDs
        sanitized = sanitized.replace(Regex("\\s+id=\"[^\"]+\""), "")
        // Each removal needs whitespace right before the attribute name. The earlier id pattern
        // therefore cannot match inside entryId or typeId, and each needs its own pattern. Except
        // for xmlns, these patterns need a non-empty value.
        sanitized = sanitized.replace(Regex("\\s+entryId=\"[^\"]+\""), "")
        sanitized = sanitized.replace(Regex("\\s+entryGroupId=\"[^\"]+\""), "")
        sanitized = sanitized.replace(Regex("\\s+typeId=\"[^\"]+\""), "")
        sanitized = sanitized.replace(Regex("\\s+catalogueId=\"[^\"]+\""), "")
        sanitized = sanitized.replace(Regex("\\s+catalogueRevision=\"[^\"]+\""), "")

        // Remove version and metadata
        sanitized = sanitized.replace(Regex("\\s+battleScribeVersion=\"[^\"]+\""), "")
        sanitized = sanitized.replace(Regex("\\s+generatedBy=\"[^\"]+\""), "")
        // xmlns uses `*` instead of `+` so an empty namespace attribute is removed as well.
        sanitized = sanitized.replace(Regex("\\s+xmlns=\"[^\"]*\""), "")

        // Remove hidden="false" attributes (only keep hidden="true")
        sanitized = sanitized.replace(Regex("\\s+hidden=\"false\""), "")

        // Remove 'from' attributes
        sanitized = sanitized.replace(Regex("\\s+from=\"[^\"]+\""), "")

        // Remove 'primary' boolean flags
        sanitized = sanitized.replace(Regex("\\s+primary=\"false\""), "")
        // Both primary values go, so the attribute is removed whatever its value is.
        sanitized = sanitized.replace(Regex("\\s+primary=\"true\""), "")

        // Remove categories sections
        sanitized = sanitized.replace(Regex("<categories>[\\s\\S]*?</categories>"), "")

        // Remove modifierGroups sections
        sanitized = sanitized.replace(Regex("<modifierGroups>[\\s\\S]*?</modifierGroups>"), "")

        // Remove individual modifiers sections
        sanitized = sanitized.replace(Regex("<modifiers>[\\s\\S]*?</modifiers>"), "")

        // Remove empty/blank characteristics (common)
        sanitized = sanitized.replace(Regex("<characteristic\\b[^>]*/>"), "")
        // Drops self-closing characteristics and ones with only whitespace inside. Characteristics
        // with any text are kept.
        sanitized = sanitized.replace(Regex("<characteristic\\b[^>]*>\\s*</characteristic>"), "")

        // Remove empty containers
        sanitized = sanitized.replace(
            Regex("<(profiles|selections|rules|categories|publications|modifiers|modifierGroups|costs|constraints|conditions)\\s*/>"),
            ""
        )
        // Collapse repeated rule and profile text to name-only references.
        sanitized = dropRepeatedRuleText(sanitized)
        // These run after id removal, so entries that differed only by ids now compare equal. They
        // also run before whitespace normalization, so indentation still counts in the comparison.
        sanitized = dropRepeatedProfileText(sanitized)

        // Remove "Wounds 0" or other zero-value non-points costs; points costs
        // (`pts`, `points`) are kept even at zero.
        sanitized = sanitized.replace(Regex("<cost name=\"(?!\\s*(?:pts|points)\")[^\"]*\" value=\"0(?:\\.0+)?\"\\s*/>"), "")

        // Normalize whitespace and trim
        sanitized = sanitized.replace(Regex("\\s+"), " ")
        // After all whitespace runs collapse to single spaces, every adjacent pair of tags is
        // split onto its own line. Text between tags stays on the line of its opening tag.
        sanitized = sanitized.replace("><", ">\n<")
        sanitized = sanitized.trim()

        return sanitized
    }
}
