/*
 * Builds a readable text summary of a force from its units, their profiles and their weapons.
 * generateSummary is the only entry point. It collects the units and returns early for zero or one
 * unit. Otherwise it appends sentences from generateBasicInfo, an analyzer picked by
 * force.gameSystem, the composition, weapon, special-rule and playstyle analyzers, and joins them
 * with spaces. Later sections are gated on unit counts of 3, 2 and 5. Each analyzer returns an
 * empty string when it finds nothing to report, and the caller drops it. The class keeps no state
 * between calls, and the recursive unit gatherers live in the companion object.
 */
package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.killteam3e.KT3eUnit
import androidx.compose.runtime.internal.StabilityInferred
import kotlin.math.roundToInt
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.warcry.WCUnit
import com.selvivia.forcesmodels.warcry.WCAbilityActivationType
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eUnit
import com.selvivia.forcesmodels.SubdivisionInterface

/**
 * Generates a comprehensive narrative summary of a force's composition, tactics, and playstyle.
 * This helper analyzes the force configuration and produces a detailed text summary suitable
 * for display to users. Tailored for each game system with appropriate terminology and analysis.
 */
@StabilityInferred(parameters = 1)
class ForceSummaryGenerator {

    /**
     * Generates a comprehensive summary of the force.
     * For warhammerAgeOfSigmar4thEdition and warhammerTheHorusHeresy3rdEdition, gathers units from all levels.
     * For other game systems, only looks at the units of the top-level subdivisions.
     *
     * @param force The force to analyze
     * @return A narrative summary describing the force's configuration
     */
    fun generateSummary(force: ForceInterface): String {
        // Only the two game systems tested here read units from the whole subdivision tree. Every
        // other system uses just the units held directly by top-level subdivisions. Helpers such
        // as generateBasicInfo, analyzeComposition and analyzePlaystyle always read top-level
        // units only. So for these two systems the size gates below can count more units than
        // those helpers report.
        val allUnits = if (force.gameSystem == com.selvivia.forcesmodels.GameSystem.warhammerAgeOfSigmar4thEdition ||
                          force.gameSystem == com.selvivia.forcesmodels.GameSystem.warhammerTheHorusHeresy3rdEdition) {
            // AoS4e and Horus Heresy: gather units from all levels
            val units = mutableListOf<com.selvivia.forcesmodels.GenericUnit>()
            // gatherAllUnits walks depth first, so units appear parent first, then each child
            // subtree in order, and it keeps only GenericUnit instances.
            gatherAllUnits(units, force.subdivisions)
            units
        } else {
            // Units inside nested subdivisions are not included for these systems, and every unit
            // is kept whatever its concrete type.
            force.subdivisions.flatMap { it.units }
        }
        val primaryCost = force.primaryCost
        // The cost name comes from the game system, so the same template reads correctly across
        // systems. primaryCost is inserted exactly as the force reports it.
        val primaryCostName = force.gameSystem.primaryCostName()

        if (allUnits.isEmpty()) {
            // An empty force returns this one sentence and none of the analyzers run. That also
            // means they never see an empty force from this entry point.
            return "This $primaryCost $primaryCostName force contains no units."
        }

        // Handle single unit case - provide unit-specific information
        if (allUnits.size == 1) {
            // Each special case below needs both a matching gameSystem and the matching concrete
            // unit type. A unit that is not the expected class falls through to the generic
            // one-line sentence at the end of this block.
            val unit = allUnits.first()
            val unitName = unit.name

            // Warcry single unit special case
            if (force.gameSystem == com.selvivia.forcesmodels.GameSystem.warcry &&
                unit is com.selvivia.forcesmodels.warcry.WCUnit) {

                val parts = mutableListOf<String>()
                // Sentence fragments are joined with single spaces later, so the fighter type
                // appears as a separate parenthesised word. The stats follow as a "with …" clause.
                parts.add("This $primaryCost $primaryCostName warband consists of a single $unitName")

                // Add fighter type
                val fighterType = unit.group()
                // An empty group string adds no parentheses at all, so the output never contains
                // "()".
                if (fighterType.isNotEmpty()) {
                    parts.add("($fighterType)")
                }

                // Add unit stats
                val stats = mutableListOf<String>()
                // Parse movement - extract numeric value from string like "12\""
                unit.movement.replace("\"", "").toIntOrNull()?.let {
                    // The quote is stripped before parsing and added back for display. For
                    // example, 12" parses to 12 and is shown as Move 12". A value with other text,
                    // such as a dash, fails toIntOrNull and is silently left out.
                    stats.add("Move ${it}\"")
                }

                // Toughness and wounds are parsed as bare integers, so any non-numeric value drops
                // that stat instead of failing the summary.
                unit.toughness.toIntOrNull()?.let {
                    stats.add("Toughness $it")
                }

                unit.wounds.toIntOrNull()?.let {
                    stats.add("$it Wounds")
                }

                // The "with" clause is added only when at least one stat parsed. A unit with no
                // numeric stats gets just the name and group, followed by the period added on
                // return.
                if (stats.isNotEmpty()) {
                    parts.add("with ${stats.joinToString(", ")}")
                }

                // Example output shape: "This <cost> <costName> warband consists of a single
                // <name> (Hero) with Move 5", Toughness 4, 18 Wounds."
                return "${parts.joinToString(" ")}."
            }

            // AoS4e single unit special case
            if (force.gameSystem == com.selvivia.forcesmodels.GameSystem.warhammerAgeOfSigmar4thEdition &&
                unit is com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit) {

                val parts = mutableListOf<String>()
                parts.add("This $primaryCost $primaryCostName army consists of a single $unitName")

                // Add unit classification (Hero, Monster, etc.)
                val keywords = mutableListOf<String>()
                // Flags are checked in a fixed order and several can apply, so a unit that is both
                // Hero and Wizard yields "(Hero, Wizard)".
                if (unit.isHero) keywords.add("Hero")
                if (unit.isMonster) keywords.add("Monster")
                if (unit.isBehemoth) keywords.add("Behemoth")
                if (unit.isWizard) keywords.add("Wizard")
                if (unit.isPriest) keywords.add("Priest")

                if (keywords.isNotEmpty()) {
                    parts.add("(${keywords.joinToString(", ")})")
                }

                // Add unit stats
                val stats = mutableListOf<String>()
                // Parse movement - extract numeric value from string like "6\""
                unit.movement.replace("\"", "").toIntOrNull()?.let {
                    // Same quote handling as the movement stat above. A 6" movement parses to 6.
                    stats.add("Move ${it}\"")
                }

                // Parse save - extract numeric value from string like "3+"
                unit.save.replace("+", "").toIntOrNull()?.let {
                    // "3+" loses its plus, parses to 3 and is shown again as "3+ Save". A save
                    // written without a number fails the parse and is omitted.
                    stats.add("$it+ Save")
                }

                unit.wounds.toIntOrNull()?.let {
                    stats.add("$it Wounds")
                }

                // Control is shown only when it is a plain integer, for example "Control 2".
                unit.control.toIntOrNull()?.let {
                    stats.add("Control $it")
                }

                if (stats.isNotEmpty()) {
                    parts.add("with ${stats.joinToString(", ")}")
                }

                return "${parts.joinToString(" ")}."
            }

            // Kill team 3rd edition single unit special case
            if (force.gameSystem == com.selvivia.forcesmodels.GameSystem.killTeam3rdEdition &&
                unit is KT3eUnit) {

                val parts = mutableListOf<String>()
                // This sentence leaves out primaryCost and the cost name, unlike the other
                // single-unit sentences.
                parts.add("This kill team consists of a single $unitName operative")

                // Add unit stats
                val stats = mutableListOf<String>()
                // Movement is parsed as-is with no characters stripped, so only a bare number
                // appears. The ● marker is appended to the output, not expected in the input.
                unit.movement.toIntOrNull()?.let {
                    stats.add("Move ${it}●")
                }

                // The action point limit is shown as "APL n" when it parses as an integer.
                unit.actionPointLimit.toIntOrNull()?.let {
                    stats.add("APL $it")
                }

                unit.save.replace("+", "").toIntOrNull()?.let {
                    stats.add("$it+ Save")
                }

                unit.wounds.toIntOrNull()?.let {
                    stats.add("$it Wounds")
                }

                if (stats.isNotEmpty()) {
                    parts.add("with ${stats.joinToString(", ")}")
                }

                return "${parts.joinToString(" ")}."
            }

            // Default single unit summary
            return "This $primaryCost $primaryCostName force consists of a single $unitName."
        }

        // Collects one string per section. Each section ends with its own period, so a single
        // space between sections reads as separate sentences.
        val summary = mutableListOf<String>()

        // Opening paragraph: Force composition overview
        val basicInfo = generateBasicInfo(force)
        // generateBasicInfo always builds a sentence from its template, so the summary always
        // opens with the cost, faction, unit count and detachment sentence.
        if (basicInfo.isNotEmpty()) {
            summary.add(basicInfo)
        }

        // Analyze game-specific force structure
        val gameSpecificAnalysis = when (force.gameSystem) {
            // Each listed system maps to its own analyzer. Any other system falls into the else
            // branch, which picks an analyzer from the concrete unit classes present.
            com.selvivia.forcesmodels.GameSystem.warhammer40k10thEdition -> analyzeWarhammer40K10e(force)
            com.selvivia.forcesmodels.GameSystem.warhammerTheHorusHeresy3rdEdition -> analyzeHorusHeresy3e(force)
            com.selvivia.forcesmodels.GameSystem.warcry -> analyzeWarcry(force)
            com.selvivia.forcesmodels.GameSystem.warhammerAgeOfSigmar4thEdition -> analyzeAgeOfSigmar4e(force)
            com.selvivia.forcesmodels.GameSystem.killTeam3rdEdition -> analyzeKillTeam3e(force)
            else -> {
                // For mixed lists, check what game systems are present and choose analysis accordingly
                val warcryCount = allUnits.filterIsInstance<com.selvivia.forcesmodels.warcry.WCUnit>().size
                val aos4eCount = allUnits.filterIsInstance<com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit>().size
                val kt3eCount = allUnits.filterIsInstance<KT3eUnit>().size
                // These checks run in a fixed priority: any WCUnit wins, then WAOS4eUnit, then
                // KT3eUnit. For example, a force with one WCUnit and ten WAOS4eUnit units gets the
                // analyzeWarcry text. When none of these classes is present, no game-specific text
                // is produced.
                val hasWarcry = allUnits.any { it is com.selvivia.forcesmodels.warcry.WCUnit }
                val hasAoS4e = allUnits.any { it is com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit }
                val hasKT3e = allUnits.any { it is KT3eUnit }

                when {
                    hasWarcry -> analyzeWarcry(force)
                    hasAoS4e -> analyzeAgeOfSigmar4e(force)
                    hasKT3e -> analyzeKillTeam3e(force)
                    else -> "" // Unknown game system - don't generate analysis
                }
            }
        }
        // Analyzers return an empty string when their unit type is absent or nothing crossed a
        // threshold, so empty results are skipped here.
        if (gameSpecificAnalysis.isNotEmpty()) {
            summary.add(gameSpecificAnalysis)
        }

        // Analyze unit composition by category
        if (allUnits.size >= 3) {
            // Composition is only attempted from three units up. analyzeComposition applies the
            // same guard to its own top-level unit list.
            val compositionAnalysis = analyzeComposition(force)
            if (compositionAnalysis.isNotEmpty()) {
                summary.add(compositionAnalysis)
            }
        }

        // Weapon profile analysis (if substantial force)
        if (allUnits.size >= 2) {
            // The weapon analyzer follows force.gameSystem alone. Unlike the game-specific section
            // above, unlisted systems go straight to the name-based analyzeWeapons and no
            // unit-type detection is done.
            val weaponAnalysis = when (force.gameSystem) {
                com.selvivia.forcesmodels.GameSystem.warhammer40k10thEdition -> analyzeWarhammer40KWeapons(force)
                com.selvivia.forcesmodels.GameSystem.warhammerTheHorusHeresy3rdEdition -> analyzeHorusHeresy3eWeapons(force)
                com.selvivia.forcesmodels.GameSystem.warcry -> analyzeWarcryWeapons(force)
                com.selvivia.forcesmodels.GameSystem.warhammerAgeOfSigmar4thEdition -> analyzeAgeOfSigmar4eWeapons(force)
                com.selvivia.forcesmodels.GameSystem.killTeam3rdEdition -> analyzeKillTeam3eWeapons(force)
                else -> analyzeWeapons(force)
            }
            // Several weapon analyzers fall back to analyzeWeapons, which always builds a
            // sentence. So this section is usually present once two or more units exist.
            if (weaponAnalysis.isNotEmpty()) {
                summary.add(weaponAnalysis)
            }
        }

        // Special rules and keywords analysis
        val specialRulesAnalysis = analyzeSpecialRules(force)
        // Special rules run for any force that reached this point, with no size gate.
        if (specialRulesAnalysis.isNotEmpty()) {
            summary.add(specialRulesAnalysis)
        }

        // Tactical assessment (for larger forces)
        if (allUnits.size >= 5) {
            // analyzePlaystyle repeats the five-unit check against its own top-level unit list.
            // When the two counts differ, it can still return an empty string here.
            val playstyleAnalysis = analyzePlaystyle(force)
            if (playstyleAnalysis.isNotEmpty()) {
                summary.add(playstyleAnalysis)
            }
        }

        return if (summary.isNotEmpty()) {
            // Sections join with a single space, for example "This … force contains 6 units in a
            // single detachment. The warband consists of …"
            summary.joinToString(" ")
        } else {
            generateBasicInfo(force)
        }
    }

    /**
     * Generates basic information about the force.
     * Provides a high-level overview of the force's composition, counting the units
     * of the top-level subdivisions.
     */
    private fun generateBasicInfo(force: ForceInterface): String {
        // Counts only units held directly by top-level subdivisions, even for systems whose main
        // summary gathers nested units.
        val totalUnits = force.subdivisions.flatMap { it.units }.size
        val allUnits = force.subdivisions.flatMap { it.units }
        val totalModels = allUnits.sumOf { it.countModels() }
        val primaryCost = force.primaryCost
        val primaryCostName = force.gameSystem.primaryCostName()

        // Each top-level subdivision is treated as one detachment.
        val detachmentCount = force.subdivisions.size
        // Catalogue names come from each subdivision's own force. Null names are skipped and
        // repeated names collapse, so two detachments from one catalogue count as a single
        // faction.
        val uniqueCategories = force.subdivisions
            .mapNotNull { it.force.catalogueName }
            .distinct()

        // Each non-empty description ends in a space so that "force" follows directly. For
        // example, catalogues A and B give "allied A and B force", and three or more give
        // "multi-faction force".
        val alliedDescription = when {
            uniqueCategories.isEmpty() -> ""
            uniqueCategories.size == 1 -> "${uniqueCategories.first()} "
            uniqueCategories.size == 2 -> "allied ${uniqueCategories[0]} and ${uniqueCategories[1]} "
            else -> "multi-faction "
        }

        // The leading space keeps the text attached to "unit(s)". For example, 3 subdivisions give
        // " organized into 3 detachments", and zero adds nothing.
        val detachmentDescription = when (detachmentCount) {
            0 -> ""
            1 -> " in a single detachment"
            else -> " organized into $detachmentCount detachments"
        }

        // The plural "s" is dropped only when the count is exactly 1, so zero units reads "0
        // units".
        return "This $primaryCost $primaryCostName ${alliedDescription}force contains $totalUnits unit${if (totalUnits != 1) "s" else ""}$detachmentDescription."
    }

	
	/**
	 * Describes the dominant battlefield role, the infantry, vehicle and monster mix, and the
	 * leadership density of the top-level units. The parts are joined into sentences separated by
	 * ". ".
	 */
	private fun analyzeComposition(force: ForceInterface): String {
		val allUnits = force.subdivisions.flatMap { it.units }
		
		if (allUnits.size < 3) return ""
		
		// battlefieldRoles() returns a collection per unit, so a unit with two roles is counted
		// under both. Role totals can therefore exceed the unit count.
		val unitRoles = allUnits.flatMap { it.battlefieldRoles() }
		val roleDistribution = unitRoles.groupingBy { it }.eachCount()
		
		// hasKeyword matches any keyword that contains the text, ignoring case, so one unit can
		// count toward several of these types.
		val infantryCount = allUnits.count { it.hasKeyword("Infantry") }
		val vehicleCount = allUnits.count { it.hasKeyword("Vehicle") }
		val monsterCount = allUnits.count { it.hasKeyword("Monster") }
		// A unit counts once as a character if it is a chief or has a Character or Hero keyword,
		// even when more than one of these applies.
		val characterCount = allUnits.count { unit ->
			unit.isChief || unit.hasKeyword("Character") || unit.hasKeyword("Hero")
		}
		
		val descriptions = mutableListOf<String>()
		
		// On ties, maxByOrNull keeps the first role with the highest count, in the map's grouping
		// order.
		val dominantRole = roleDistribution.maxByOrNull { it.value }
		// The threshold uses integer division. With 7 units, 7 / 2 = 3, so a role on 3 units
		// already counts as predominant.
		if (dominantRole != null && dominantRole.value >= allUnits.size / 2) {
			descriptions.add("The force is predominantly ${dominantRole.key} with ${dominantRole.value} out of ${allUnits.size} units")
		} else if (roleDistribution.size > 1) {
			// When no role dominates but several exist, the two most common are reported.
			// sortedByDescending is stable, so ties keep grouping order.
			val topTwo = roleDistribution.entries.sortedByDescending { it.value }.take(2)
			if (topTwo.size == 2) {
				descriptions.add("The force combines ${topTwo[0].value} ${topTwo[0].key} and ${topTwo[1].value} ${topTwo[1].key} units")
			}
		}
		
		// The total sums the three type counts. A unit tagged both Infantry and Vehicle adds to
		// both, so the total counts tags, not units.
		val totalTypeUnits = infantryCount + vehicleCount + monsterCount
		if (totalTypeUnits >= 3) {
			// Example: 4 infantry, 1 vehicle and 0 monsters give a total of 5. That is 80%
			// infantry and 20% vehicle, so the result is "heavily infantry-focused (4 out of 5
			// categorized units)".
			val infantryPercent = (infantryCount * 100.0 / totalTypeUnits).roundToInt()
			val vehiclePercent = (vehicleCount * 100.0 / totalTypeUnits).roundToInt()
			val monsterPercent = (monsterCount * 100.0 / totalTypeUnits).roundToInt()
			
			// The exact-100% cases are checked first so that a pure force is not described by a
			// percentage band. The remaining branches are tried top down and the first match wins.
			val typeDesc = when {
				infantryCount == totalTypeUnits -> "entirely infantry-based"
				vehicleCount == totalTypeUnits -> "fully mechanized"
				monsterCount == totalTypeUnits -> "composed entirely of monstrous units"
				infantryPercent >= 80 -> "heavily infantry-focused ($infantryCount out of $totalTypeUnits categorized units)"
				vehiclePercent >= 60 -> "significantly mechanized ($vehicleCount vehicles)"
				monsterPercent >= 60 -> "monster-heavy ($monsterCount monstrous units)"
				// A mix that matches no band and lacks either infantry or vehicles, such as
				// monsters with some infantry under 80%, adds no type sentence.
				infantryPercent > 0 && vehiclePercent > 0 -> "combines $infantryCount infantry and $vehicleCount vehicle units"
				else -> null
			}
			
			if (typeDesc != null) {
				descriptions.add("It is $typeDesc")
			}
		}
		
		if (characterCount > 0) {
			// The ratio is units per character. With 8 units and 3 characters it is 2.67, giving
			// "Character-heavy". With 8 units and 2 characters it is 4.0, giving "Well-led". With
			// 12 units and 2 characters it is 6.0, and nothing is added.
			val characterRatio = allUnits.size.toFloat() / characterCount
			val leadershipDesc = when {
				characterCount == 1 -> "The force includes a single character"
				characterRatio < 3f && characterCount >= 3 -> "Character-heavy with $characterCount leaders for ${allUnits.size} units"
				characterRatio < 5f && characterCount >= 2 -> "Well-led with $characterCount characters"
				else -> null
			}
			
			if (leadershipDesc != null) {
				descriptions.add(leadershipDesc)
			}
		}
		
		// Parts are joined with ". " and get a final period, so each part becomes its own
		// sentence.
		return if (descriptions.isNotEmpty()) descriptions.joinToString(". ", postfix = ".") else ""
	}
	
	/**
	 * Name- and keyword-based fallback used by the specific weapon analyzers and by unlisted game
	 * systems. It reads only top-level units and looks for words in names and keywords, not at
	 * weapon profiles.
	 */
	private fun analyzeWeapons(force: ForceInterface): String {
		val allUnits = force.subdivisions.flatMap { it.units }
		val details = mutableListOf<String>()
		
		// A unit counts when its name contains "Plasma" in any letter case. Weapons are not
		// examined.
		val plasmaUnits = allUnits.count { 
			unit -> unit.name.contains("Plasma", true)
		}
		// A unit counts as melee through words in its name or any keyword containing "Melee".
		val meleeUnits = allUnits.count { unit ->
			unit.name.contains("Assault", true) || unit.name.contains("Combat", true) ||
			unit.keywords.any { keyword -> keyword.contains("Melee", true) }
		}
		val artilleryUnits = allUnits.count { unit ->
			unit.name.contains("Artillery", true) || unit.keywords.any { 
						keyword -> keyword.contains("Artillery", true) 
			}
		}
		// Shooting units are detected only by words in their names.
		val shootingUnits = allUnits.count { unit ->
			unit.name.contains("Devastator", true) || unit.name.contains("Tactical", true) ||
			unit.name.contains("Fire", true)
		}
		
		// Branches are tried in order with integer thresholds. With 6 units, "solid shooting"
		// needs more than 3 shooting units, and close combat needs more than 2 melee units.
		val rangeDesc = when {
			artilleryUnits > 2 -> "long-range firepower"
			shootingUnits > allUnits.size / 2 -> "solid shooting capabilities"
			meleeUnits > allUnits.size / 3 -> "close combat specialization"
			else -> "balanced engagement capabilities"
		}
		
		val specialWeapons = mutableListOf<String>()
		if (plasmaUnits > 2) specialWeapons.add("plasma weaponry")
		if (artilleryUnits > 1) specialWeapons.add("artillery support")
		// With 8 units the threshold is 8 / 4 = 2, so at least 3 melee units add "strong melee
		// presence".
		if (meleeUnits > allUnits.size / 4) specialWeapons.add("strong melee presence")
		
		// rangeDesc always holds one of the four phrases, so this returns a sentence for any
		// input, including a force with no units.
		return if (rangeDesc.isEmpty() && specialWeapons.isEmpty()) {
			""
		} else {
			val parts = mutableListOf("The force is equipped for $rangeDesc")
			if (specialWeapons.isNotEmpty()) {
				parts.add("with ${specialWeapons.joinToString(", ")}")
			}
			parts.joinToString(" ", postfix = ".")
		}
	}
	
	/**
	 * Looks for a few rule words among the distinct keywords of top-level units. The result is
	 * worded as the number of unique keywords plus any rules they suggest.
	 */
	private fun analyzeSpecialRules(force: ForceInterface): String {
		val allUnits = force.subdivisions.flatMap { it.units }
		// distinct() collapses repeated keywords, so the counts below are of distinct matching
		// keyword strings, not of units.
		val allKeywords = allUnits.flatMap { unit -> unit.keywords }.distinct()
		
		if (allKeywords.isEmpty()) return ""
		
		val specialRules = mutableListOf<String>()
		
		// Substring match ignoring case, so any keyword containing Deep Strike, Teleport or Ambush
		// counts.
		val deepStrikeUnits = allKeywords.count { 
			keyword -> keyword.contains("Deep Strike", true) 
			|| keyword.contains("Teleport", true) || keyword.contains("Ambush", true) 
		}
		val invulnerableUnits = allKeywords.count { 
			keyword -> keyword.contains("Invulnerable", true) 
			|| keyword.contains("Shield", true) 
		}
		val regenerationUnits = allKeywords.count { 
			keyword -> keyword.contains("Regeneration", true)
			|| keyword.contains("Feel No Pain", true) 
			|| keyword.contains("Disgustingly Resilient", true) 
		}
		
		if (deepStrikeUnits > 0) specialRules.add("deep strike capabilities")
		// More than three distinct shield or invulnerable keywords are needed before this phrase
		// is added.
		if (invulnerableUnits > 3) specialRules.add("strong defensive saves")
		if (regenerationUnits > 0) specialRules.add("damage mitigation abilities")
		
		val uniqueKeywords = allKeywords.size
		// Text is produced when any rule phrase applies or when there are more than 15 distinct
		// keywords. Example: "The army features 18 unique keywords, suggesting deep strike
		// capabilities."
		return if (specialRules.isNotEmpty() || uniqueKeywords > 15) {
			val parts = mutableListOf("The army features $uniqueKeywords unique keywords")
			if (specialRules.isNotEmpty()) {
				parts.add("suggesting ${specialRules.joinToString(", ")}")
			}
			parts.joinToString(", ", postfix = ".")
		} else {
			""
		}
	}
	

    /**
     * Analyze playstyle characteristics
     */
    private fun analyzePlaystyle(force: ForceInterface): String {
        // Reports mobility, durability, assault focus, troop share and elite share for top-level
        // units. Each check adds at most one sentence.
        val allUnits = force.subdivisions.flatMap { it.units }

        if (allUnits.size < 5) return ""

        // Role counts are looked up by exact role name. A role missing from the map reads as zero
        // through the Elvis fallbacks below.
        val battlefieldRoles = allUnits.flatMap { unit -> unit.battlefieldRoles() }
            .groupingBy { it }
            .eachCount()

        val characteristics = mutableListOf<String>()

        // Mobility analysis
        val fastUnits = battlefieldRoles["Fast Attack"] ?: 0
        // Mobility sources are counted separately. A flying unit that is also Fast Attack adds
        // twice, so mobileUnits can exceed the unit count.
        val flyingUnits = allUnits.count {
            it.hasKeyword("Fly") || it.hasKeyword("Flyer")
        }
        val cavalryUnits = allUnits.count {
            it.hasKeyword("Cavalry") || it.hasKeyword("Mounted")
        }
        val transports = battlefieldRoles["Dedicated Transport"] ?: 0

        val mobileUnits = fastUnits + flyingUnits + cavalryUnits + transports
        // With 6 units the threshold is 3, so three mobile entries already describe the force as
        // highly mobile.
        if (mobileUnits >= allUnits.size / 2) {
            characteristics.add("With $mobileUnits mobile units out of ${allUnits.size}, this is a highly mobile force")
        } else if (mobileUnits >= 3) {
            characteristics.add("The force includes $mobileUnits fast or flying units for tactical mobility")
        }

        // Durability analysis
        val elites = battlefieldRoles["Elite"] ?: 0
        val heavy = battlefieldRoles["Heavy Support"] ?: 0
        val monsters = allUnits.count { it.hasKeyword("Monster") }
        val vehicles = allUnits.count { it.hasKeyword("Vehicle") }

        // Elite and Heavy Support role counts are added to the monster and vehicle keyword counts.
        // One unit can contribute several times.
        val heavyUnits = elites + heavy + monsters + vehicles
        // The expression multiplies before dividing to keep integer precision. With 7 units, 7 * 2
        // / 3 = 4.
        if (heavyUnits >= allUnits.size * 2 / 3) {
            characteristics.add("$heavyUnits of ${allUnits.size} units are heavy, elite, or armored, suggesting high durability")
        } else if (heavy >= 3) {
            characteristics.add("$heavy Heavy Support units provide substantial firepower")
        }

        // Offensive focus
        val assaultUnits = allUnits.count {
            it.name.contains("Assault", ignoreCase = true) ||
                    it.name.contains("Berzerker", ignoreCase = true) ||
                    it.name.contains("Combat", ignoreCase = true)
        }
        // With 5 units, 5 / 3 = 1, so a single unit named with Assault, Berzerker or Combat
        // triggers the aggressive close-combat sentence.
        if (assaultUnits >= allUnits.size / 3) {
            characteristics.add("$assaultUnits assault-oriented units indicate an aggressive close combat focus")
        }

        // Troop composition
        val troops = battlefieldRoles["Troops"] ?: battlefieldRoles["Battleline"] ?: 0
        val hqs = battlefieldRoles["HQ"] ?: battlefieldRoles["Character"] ?: 0

        // The Troops count falls back to Battleline only when the map has no Troops entry at all.
        // With 5 units, 2 troops are enough for "solid core".
        if (troops >= allUnits.size / 2) {
            characteristics.add("$troops Troops units form a solid core for objective holding")
        } else if (troops == 0 && allUnits.size >= 5) {
            characteristics.add("Notably lacks core Troops choices")
        }

        // Elite proportion
        if (elites >= allUnits.size / 2) {
            // Reuses the Elite role count from the durability check. With 6 units, 3 Elite units
            // add this sentence.
            characteristics.add("Elite-heavy composition with $elites Elite units")
        }

        // Sentences are joined with ". " and end with a period.
        return if (characteristics.isNotEmpty()) {
            characteristics.joinToString(". ") + "."
        } else ""
    }

    /**
     * Counts every receiver as one model, so any total built with it equals the number of units.
     */
    private fun Any?.countModels(): Int = 1
    /**
     * Only GenericUnit receivers are examined. Any other value reports false, so non-GenericUnit
     * units never match a keyword.
     */
    private fun Any?.hasKeyword(keyword: String): Boolean {
        return when (this) {
            is GenericUnit -> this.keywords.any { it.contains(keyword, ignoreCase = true) }
            else -> false
        }
    }

    /**
     * Analyze battle-focused insights for 40k 10e
     */
    private fun analyzeWarhammer40K10e(force: ForceInterface): String {
        // Only units that are GenericUnit instances are analyzed. The profile data comes from each
        // unit's selection.
        val allUnits = force.subdivisions.flatMap { it.units.filterIsInstance<GenericUnit>() }

        if (allUnits.isEmpty()) return ""

        val insights = mutableListOf<String>()

        // Characteristic values collected from unit and model profiles
        val toughnessValues = mutableListOf<Int>()
        val saveValues = mutableListOf<Int>()
        val woundsValues = mutableListOf<Int>()
        val movementValues = mutableListOf<Int>()

        // Only profiles whose type name contains Unit or Model are read. A unit with several model
        // profiles adds one value per profile, so averages are per profile, not per unit.
        allUnits.forEach { unit ->
            unit.selection.profiles?.forEach { profile ->
                if (profile.typeName.contains("Unit", ignoreCase = true) ||
                    profile.typeName.contains("Model", ignoreCase = true)) {

                    profile.characteristics?.forEach { characteristic ->
                        when (characteristic.name.lowercase()) {
                            "t", "toughness" -> characteristic.value().toIntOrNull()?.let {
                                toughnessValues.add(it)
                            }
                            "sv", "save", "armour save" -> {
                                val saveValue = characteristic.value()
                                // The first run of digits is taken, so "3+" yields 3. A value with
                                // no digits adds nothing.
                                Regex("(\\d+)\\+?").find(saveValue)?.groupValues?.get(1)?.toIntOrNull()?.let {
                                    saveValues.add(it)
                                }
                            }
                            "w", "wounds" -> characteristic.value().toIntOrNull()?.let {
                                woundsValues.add(it)
                            }
                            "m", "movement", "move" -> {
                                val moveValue = characteristic.value()
                                // Extract number from movement (e.g., "6\" -> 6)
                                Regex("(\\d+)").find(moveValue)?.groupValues?.get(1)?.toIntOrNull()?.let {
                                    // Only the first number is used, so a movement like "6\""
                                    // records 6.
                                    movementValues.add(it)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Toughness pattern analysis
        if (toughnessValues.isNotEmpty()) {
            // The average is computed over every parsed profile value. roundToInt in the text
            // rounds half up, so an average of 6.5 is shown as 7.
            val avgToughness = toughnessValues.average()
            val maxToughness = toughnessValues.maxOrNull() ?: 0

            val durabilityDescription = when {
                // Example: toughness values 4, 4 and 10 average 6.0, which falls in the Moderate
                // band. Because the maximum is under 12, no "including units with T…" suffix is
                // added.
                avgToughness >= 10.0 -> "Exceptionally durable with average Toughness ${avgToughness.roundToInt()}"
                avgToughness >= 7.0 -> "High durability with average Toughness ${avgToughness.roundToInt()}"
                avgToughness >= 5.0 -> "Moderate durability with average Toughness ${avgToughness.roundToInt()}"
                else -> "Light units with average Toughness ${avgToughness.roundToInt()}"
            }

            if (maxToughness >= 12) {
                insights.add("$durabilityDescription, including units with T$maxToughness")
            } else {
                insights.add(durabilityDescription)
            }
        }

        // Save distribution
        if (saveValues.isNotEmpty()) {
            // The lowest number is the best save. Branches are tried from best armour to worst.
            val bestSave = saveValues.minOrNull() ?: 7
            val avgSave = saveValues.average()

            val saveInsight = when {
                // The 2+ count is recounted per unit with countUnitsWithSave, while the other
                // figures in this method count profiles.
                bestSave <= 2 -> "Elite armor with ${countUnitsWithSave(allUnits, 2)} units having 2+ saves"
                bestSave <= 3 && avgSave <= 3.5 -> "Heavy armor across the force"
                bestSave <= 3 -> "Some units with 3+ armor saves"
                avgSave <= 4.5 -> "Moderate armor protection"
                else -> "Light armor overall"
            }
            insights.add(saveInsight)
        }

        // Movement profile
        if (movementValues.isNotEmpty()) {
            val avgMovement = movementValues.average()
            // Fast and very fast are counted over movement profiles, not units.
            val fastUnits = movementValues.count { it >= 10 }
            val veryFastUnits = movementValues.count { it >= 12 }

            when {
                veryFastUnits >= 3 -> insights.add("High mobility with $veryFastUnits units moving 12\" or more")
                // The unit-based threshold uses integer division. With 9 units, 3 movement
                // profiles at 10" or more count as good mobility.
                fastUnits >= allUnits.size / 3 -> insights.add("Good mobility with $fastUnits fast-moving units")
                avgMovement >= 7.0 -> insights.add("Average movement speed of ${avgMovement.roundToInt()}\"")
            }
        }

        // Invulnerable saves detection
        val invulnerableSaves = allUnits.count { unit ->
            unit.abilities.any { ability ->
                ability.name.contains("Invulnerable", ignoreCase = true) ||
                        ability.value.contains("invulnerable save", ignoreCase = true)
            }
        }

        // Feel No Pain detection
        val feelNoPain = allUnits.count { unit ->
            unit.abilities.any { ability ->
                ability.name.contains("Feel No Pain", ignoreCase = true) ||
                        ability.value.contains("Feel No Pain", ignoreCase = true) ||
                        ability.name.contains("Disgustingly Resilient", ignoreCase = true)
            }
        }

        // Invulnerable saves and damage reduction are detected from ability names and text, and
        // each unit counts at most once per kind.
        if (invulnerableSaves > 0 || feelNoPain > 0) {
            val defensiveAbilities = mutableListOf<String>()
            if (invulnerableSaves > 0) defensiveAbilities.add("$invulnerableSaves units with invulnerable saves")
            if (feelNoPain > 0) defensiveAbilities.add("$feelNoPain units with damage reduction")

            insights.add("Enhanced defenses: ${defensiveAbilities.joinToString(", ")}")
        }

        // Insights become sentences joined with ". " and a trailing period. An empty result lets
        // the caller skip this section.
        return if (insights.isNotEmpty()) {
            insights.joinToString(". ") + "."
        } else ""
    }


    /**
     * Comprehensive Warhammer 40K weapon analysis
     */
    private fun analyzeWarhammer40KWeapons(force: ForceInterface): String {
        // Reads weapon-type profiles from GenericUnit selections. When no threshold is met it
        // falls back to the name-based analyzeWeapons.
        val genericUnits = force.subdivisions.flatMap { it.units }.filterIsInstance<GenericUnit>()
        if (genericUnits.isEmpty()) return ""

        val weaponStats = mutableListOf<String>()
        // Maps each Anti- target name to the number of weapon characteristics that mention it.
        val antiTypes = mutableMapOf<String, Int>()

        var highStrengthWeapons = mutableListOf<Int>()
        var highAPWeapons = mutableListOf<Int>()
        var highDamageWeapons = mutableListOf<String>()
        var longRangeWeapons = mutableListOf<Int>()

        // Analyze weapon data from unit compositions
        for (unit in genericUnits) {
            // Only profiles whose type name mentions Weapon or Ranged are read. Every profile
            // counts as one weapon, so a weapon shown twice is counted twice.
            unit.selection.profiles?.forEach { profile ->
                if (profile.typeName.contains("Weapon", ignoreCase = true) ||
                    profile.typeName.contains("Ranged", ignoreCase = true)) {

                    // Extract weapon stats from characteristics
                    var strength = 0
                    // Zero means not parsed. Only positive values are recorded later, so weapons
                    // without a readable value do not lower the averages.
                    var ap = 0
                    var damage = ""
                    var range = 0

                    profile.characteristics?.forEach { char ->
                        when (char.name.lowercase()) {
                            "strength", "s" -> {
                                // Strength must be a plain integer. A value with letters is
                                // ignored and leaves strength at 0.
                                char.value().toIntOrNull()?.let { strength = it }
                            }
                            "armour penetration", "ap" -> {
                                // The sign is outside the capture group, so "-2" records 2, and a
                                // larger number means better armour penetration.
                                Regex("-?(\\d+)").find(char.value())?.groupValues?.get(1)?.toIntOrNull()?.let { ap = it }
                            }
                            "damage", "d" -> {
                                // Damage is kept as text because it may be a dice expression such
                                // as "D6+1".
                                damage = char.value()
                            }
                            "range" -> {
                                // The first number in the range is taken, so 24" becomes 24. A
                                // range with no digits stays 0 and is left out of the range list.
                                Regex("(\\d+)").find(char.value())?.groupValues?.get(1)?.toIntOrNull()?.let { range = it }
                            }
                        }
                    }

                    // Analyze weapon abilities for anti-keywords
                    profile.characteristics?.forEach { char ->
                        if (char.name.lowercase() in listOf("abilities", "keywords")) {
                            // Only the first Anti- match per characteristic is counted. For
                            // example, "Anti-Vehicle 4+" adds one to the "Vehicle" entry.
                            Regex("Anti-([\\w\\s]+) (\\d+)\\+").find(char.value())?.let { match ->
                                val targetType = match.groupValues[1]
                                antiTypes[targetType] = (antiTypes[targetType] ?: 0) + 1
                            }
                        }
                    }

                    // Categorize significant weapons
                    if (strength > 0) highStrengthWeapons.add(strength)
                    // AP is recorded as a positive magnitude, so the counts below test values of 2
                    // or more.
                    if (ap > 0) highAPWeapons.add(ap)
                    if (damage.isNotEmpty()) highDamageWeapons.add(damage)
                    if (range > 0) longRangeWeapons.add(range)
                }
            }
        }

        // Generate tactical weapon summary
        if (highStrengthWeapons.isNotEmpty()) {
            // Strength is judged in priority order: many S9+ weapons first, then a single very
            // high maximum, then the average.
            val maxStrength = highStrengthWeapons.maxOrNull() ?: 0
            val avgStrength = highStrengthWeapons.average()
            val highStrengthCount = highStrengthWeapons.count { it >= 9 }

            when {
                highStrengthCount >= 5 -> weaponStats.add("Heavy anti-tank firepower with $highStrengthCount S9+ weapons")
                maxStrength >= 12 -> weaponStats.add("Includes titan-killing weapons at S$maxStrength")
                avgStrength >= 6.0 -> weaponStats.add("Good firepower with average weapon strength ${avgStrength.roundToInt()}")
            }
        }

        if (highAPWeapons.isNotEmpty()) {
            val maxAP = highAPWeapons.maxOrNull() ?: 0
            val highAPCount = highAPWeapons.count { it >= 2 }

            when {
                // The text re-adds the minus sign, so an AP of 4 is shown as "AP-4".
                maxAP >= 4 -> weaponStats.add("Armor-piercing weapons including AP-$maxAP")
                // The threshold is based on unit count, not weapon count. With 5 units, two
                // weapons at AP 2 or better are enough.
                highAPCount >= genericUnits.size / 2 -> weaponStats.add("Widespread AP-2 or better weapons")
            }
        }

        if (highDamageWeapons.isNotEmpty()) {
            // A damage string counts as high when it contains D6 or is a plain integer of 3 or
            // more. For example, "D6+1" and "3" count, but "2" does not.
            val multiDDamage = highDamageWeapons.count { it.contains("D6") || it.contains("d6") || (it.toIntOrNull() ?: 0) >= 3 }
            if (multiDDamage >= 3) {
                weaponStats.add("Multiple high-damage weapons for taking down hard targets")
            }
        }

        // Analyze specialized anti-keywords
        if (antiTypes.isNotEmpty()) {
            // Only the two most frequent Anti- targets are named. On equal counts, the target seen
            // first in the map keeps its place.
            val topAntis = antiTypes.entries.sortedByDescending { it.value }.take(2)
            weaponStats.add("Specialized weapons: ${topAntis.map { "${it.value} Anti-${it.key} weapons" }.joinToString(", ")}")
        }

        // Range analysis for tactical positioning
        if (longRangeWeapons.isNotEmpty()) {
            val avgRange = longRangeWeapons.average()
            val longRangeCount = longRangeWeapons.count { it >= 36 }

            when {
                // Long range means 36" or more. With 4 units, two such weapons make a long-range
                // firebase.
                longRangeCount >= genericUnits.size / 2 -> weaponStats.add("Long-range firebase capable of 36\"+ engagement")
                avgRange >= 24.0 -> weaponStats.add("Good shooting range averaging ${avgRange.roundToInt()}\"")
                avgRange <= 18.0 -> weaponStats.add("Close-range firepower focus")
            }
        }

        // When nothing qualified, the name-based fallback always supplies a sentence.
        return if (weaponStats.isNotEmpty()) {
            "Weapons analysis: ${weaponStats.joinToString(". ")}."
        } else {
            analyzeWeapons(force) // Fallback to generic weapon analysis
        }
    }

    /**
     * Helper function to count units with a specific save value
     */
    private fun countUnitsWithSave(units: List<GenericUnit>, saveValue: Int): Int {
        // Uses the same first-number parse as the save collection. A unit with null profiles or
        // characteristics is not counted, and a unit counts once however many profiles match.
        return units.count { unit ->
            unit.selection.profiles?.any { profile ->
                profile.characteristics?.any { char ->
                    char.name.lowercase() in listOf("sv", "save", "armour save") &&
                    char.value().let { saveStr ->
                        (Regex("(\\d+)\\+?").find(saveStr)?.groupValues?.get(1)?.toIntOrNull()) == saveValue
                    }
                } ?: false
            } ?: false
        }
    }

    /**
     * Generates a concise analysis of a Warcry warband
     * Focuses on composition, mobility, durability, and leaders
     */
    private fun analyzeWarcry(force: ForceInterface): String {
        // Reads only WCUnit instances from top-level subdivisions. It builds composition,
        // movement, toughness, wounds and standout-hero sentences.
        val allUnits = force.subdivisions.flatMap { it.units }
        val warcryUnits = allUnits.filterIsInstance<WCUnit>()

        if (warcryUnits.isEmpty()) return ""

        val analysis = mutableListOf<String>()

        // Unit composition breakdown
        val heroes = warcryUnits.filter { it.group() == "Hero" }
        // group() is compared exactly, including letter case. A unit whose group is not one of the
        // four names is not listed in the composition but still counts in the statistics.
        val fighters = warcryUnits.filter { it.group() == "Fighter" }
        val monsters = warcryUnits.filter { it.group() == "Monster" }
        val thralls = warcryUnits.filter { it.group() == "Thrall" }

        val compositionParts = mutableListOf<String>()
        if (heroes.isNotEmpty()) compositionParts.add("${heroes.size} ${if (heroes.size == 1) "hero" else "heroes"}")
        if (fighters.isNotEmpty()) compositionParts.add("${fighters.size} ${if (fighters.size == 1) "fighter" else "fighters"}")
        if (monsters.isNotEmpty()) compositionParts.add("${monsters.size} ${if (monsters.size == 1) "monster" else "monsters"}")
        if (thralls.isNotEmpty()) compositionParts.add("${thralls.size} ${if (thralls.size == 1) "thrall" else "thralls"}")

        if (compositionParts.isNotEmpty()) {
            // Lists are written in English style. Three parts give "1 hero, 2 fighters, and 1
            // monster", and two give "1 hero and 3 fighters".
            val compositionText = when (compositionParts.size) {
                1 -> compositionParts[0]
                2 -> "${compositionParts[0]} and ${compositionParts[1]}"
                else -> {
                    val last = compositionParts.last()
                    val others = compositionParts.dropLast(1).joinToString(", ")
                    "$others, and $last"
                }
            }
            analysis.add("The warband consists of $compositionText")
        }

        // Movement analysis - parse as integer (strip any quotes)
        val movementValues = warcryUnits.mapNotNull {
            // The quote is stripped before parsing, so 5" becomes 5. Units whose movement does not
            // parse are left out of the statistics.
            val numericPart = it.movement.replace("\"", "").toIntOrNull()
            numericPart
        }
        if (movementValues.isNotEmpty()) {
            val avgMovement = movementValues.average()
            val fastUnits = movementValues.count { it >= 5 }
            val veryFastUnits = movementValues.count { it >= 6 }

            when {
                // Thresholds use the total WCUnit count with integer division. With 5 units, 2
                // fighters at 6" already count as highly mobile. Branches are tried in order.
                veryFastUnits >= warcryUnits.size / 2 ->
                    analysis.add("The warband is highly mobile with $veryFastUnits fighters moving 6\" or more")
                fastUnits >= warcryUnits.size / 2 ->
                    analysis.add("The warband has good mobility with $fastUnits fighters moving 5\" or more")
                avgMovement >= 4.5 ->
                    analysis.add("The warband has above average movement of ${avgMovement.roundToInt()}\"")
                avgMovement <= 3.5 ->
                    analysis.add("The warband is slower with ${avgMovement.roundToInt()}\" average movement")
            }
        }

        // Toughness analysis
        val toughnessValues = warcryUnits.mapNotNull { it.toughness.toIntOrNull() }
        // Toughness bands are tried from most durable down. An average strictly between 3 and 4
        // with no other match adds nothing.
        if (toughnessValues.isNotEmpty()) {
            val avgToughness = toughnessValues.average()
            val highToughness = toughnessValues.count { it >= 4 }
            val veryHighToughness = toughnessValues.count { it >= 5 }

            when {
                veryHighToughness >= 3 ->
                    analysis.add("The warband is exceptionally durable with $veryHighToughness fighters at Toughness 5+")
                highToughness >= warcryUnits.size / 2 ->
                    analysis.add("The warband is resilient with $highToughness fighters at Toughness 4+")
                avgToughness >= 4.0 ->
                    analysis.add("The warband has good durability with average Toughness ${avgToughness.roundToInt()}")
                avgToughness <= 3.0 ->
                    analysis.add("The warband is fragile with average Toughness ${avgToughness.roundToInt()}")
            }
        }

        // Wounds analysis
        val woundValues = warcryUnits.mapNotNull { it.wounds.toIntOrNull() }
        // The total wound pool is always reported when any wounds parse. The following when adds
        // at most one qualitative sentence.
        if (woundValues.isNotEmpty()) {
            val totalWounds = woundValues.sum()
            val avgWounds = woundValues.average()
            val highWounds = woundValues.count { it >= 20 }
            val eliteWounds = woundValues.count { it >= 15 }

            analysis.add("The warband has a total of $totalWounds wounds")

            when {
                highWounds >= 2 ->
                    analysis.add("It contains $highWounds high-wound elite fighters (20+ wounds)")
                eliteWounds >= 3 ->
                    analysis.add("The warband is elite-heavy with $eliteWounds fighters having 15+ wounds")
                avgWounds >= 12.0 ->
                    analysis.add("The fighters are durable, averaging ${avgWounds.roundToInt()} wounds each")
                avgWounds <= 8.0 ->
                    analysis.add("This is a swarm-style warband averaging ${avgWounds.roundToInt()} wounds per fighter")
            }
        }

        // Hero analysis
        if (heroes.isNotEmpty()) {
            // Lists heroes with 30 or more wounds by name, in unit order. Unparsable wounds count
            // as 0 and are never listed.
            val heroStats = heroes.mapNotNull { hero ->
                val wounds = hero.wounds.toIntOrNull() ?: 0
                val toughness = hero.toughness.toIntOrNull() ?: 0

                when {
                    wounds >= 30 -> "${hero.name} (${wounds} wounds)"
                    else -> null
                }
            }

            if (heroStats.isNotEmpty()) {
                analysis.add("The warband has powerful leaders: ${heroStats.joinToString(", ")}")
            }
        }

        // Joined into sentences. An empty list means no sentence could be built from the parsed
        // stats.
        return if (analysis.isNotEmpty()) {
            analysis.joinToString(". ", postfix = ".")
        } else {
            ""
        }
    }


    /**
     * Builds weapon and ability sentences from WCUnit weapon profiles and ability activation
     * types. It falls back to analyzeWeapons when nothing qualifies.
     */
    private fun analyzeWarcryWeapons(force: ForceInterface): String {
        val allUnits = force.subdivisions.flatMap { it.units }
        val warcryUnits = allUnits.filterIsInstance<WCUnit>()
        
        if (warcryUnits.isEmpty()) return ""
        
        val weaponStats = mutableListOf<String>()
        
        // Collect all weapon profiles
        val damageValues = mutableListOf<Pair<Int, Int>>() // (normal, crit)
        // Attack counts are kept one entry per weapon, so the averages are per weapon profile.
        val attackCounts = mutableListOf<Int>()
        val rangeValues = mutableListOf<Int>()
        val strengthValues = mutableListOf<Int>()
        
        // Each weapon contributes independently to each list. A value that fails to parse is
        // simply missing from that list.
        warcryUnits.forEach { unit ->
            unit.allWeapons.forEach { weapon ->
                // Parse damage from "X/Y" format
                val damageParts = weapon.damage.split("/")
                // Damage must be in "normal/crit" form. "4/8" records (4, 8). A value without
                // exactly one slash, or with both parts zero or unparsable, is skipped.
                if (damageParts.size == 2) {
                    val normal = damageParts[0].toIntOrNull() ?: 0
                    val crit = damageParts[1].toIntOrNull() ?: 0
                    if (normal > 0 || crit > 0) {
                        damageValues.add(normal to crit)
                    }
                }
                
                // Parse attack count
                weapon.attacks.toIntOrNull()?.let { attackCounts.add(it) }
                
                // Parse range (may have quotes)
                weapon.range.replace("\"", "").toIntOrNull()?.let { rangeValues.add(it) }
                
                // Parse strength
                weapon.strength.toIntOrNull()?.let { strengthValues.add(it) }
            }
        }
        
        // Damage Analysis
        if (damageValues.isNotEmpty()) {
            // Critical damage is checked first, then average critical, then average normal. Only
            // the first match is reported.
            val maxCrit = damageValues.maxOfOrNull { it.second } ?: 0
            val avgCrit = damageValues.map { it.second }.average()
            val avgNormal = damageValues.map { it.first }.average()
            
            when {
                maxCrit >= 6 -> weaponStats.add("The warband has high damage potential with critical hits up to $maxCrit damage")
                avgCrit >= 4 -> weaponStats.add("Weapons deliver strong critical damage averaging ${avgCrit.roundToInt()}")
                avgNormal >= 2 -> weaponStats.add("Weapons provide solid base damage averaging ${avgNormal.roundToInt()} per hit")
            }
        }
        
        // Attack Density Analysis
        if (attackCounts.isNotEmpty()) {
            // The last branch compares total attacks with three per unit. For example, 4 units
            // with 13 attacks in all is offense-focused when the earlier checks fail.
            val totalAttacks = attackCounts.sum()
            val avgAttacks = attackCounts.average()
            val highAttackWeapons = attackCounts.count { it >= 4 }
            
            when {
                highAttackWeapons >= 3 -> weaponStats.add("The warband has high attack volume with $highAttackWeapons weapons having 4+ attacks")
                avgAttacks >= 3 -> weaponStats.add("The warband has good attack density averaging ${avgAttacks.roundToInt()} attacks per weapon")
                totalAttacks >= warcryUnits.size * 3 -> weaponStats.add("The warband is offense-focused with $totalAttacks total attacks")
            }
        }
        
        // Range Analysis
        if (rangeValues.isNotEmpty()) {
            // Ranges under 3 are treated as melee. Long range means 8 or more.
            val rangedWeapons = rangeValues.count { it >= 3 }
            val longRangeWeapons = rangeValues.count { it >= 8 }
            val avgRange = rangeValues.filter { it >= 3 }.average()
            
            when {
                // The first match wins. With 6 units, 3 ranged weapons make the warband
                // shooting-focused unless two of them reach 8 or more.
                longRangeWeapons >= 2 -> weaponStats.add("The warband has long-range threats with $longRangeWeapons weapons at 8\"+ range")
                rangedWeapons >= warcryUnits.size / 2 -> weaponStats.add("The warband is shooting-focused with $rangedWeapons ranged weapons")
                rangedWeapons >= 2 -> weaponStats.add("The warband has some ranged support with $rangedWeapons shooting attacks")
                rangedWeapons == 0 -> weaponStats.add("This is a pure melee warband")
            }
        }
        
        // Strength Analysis
        if (strengthValues.isNotEmpty()) {
            // Strength bands are checked from strong to weak. An average strictly between 3 and 4
            // with fewer than three S5+ weapons adds nothing.
            val avgStrength = strengthValues.average()
            val highStrengthWeapons = strengthValues.count { it >= 5 }
            
            when {
                highStrengthWeapons >= 3 -> weaponStats.add("The warband has powerful attacks with $highStrengthWeapons Strength 5+ weapons")
                avgStrength >= 4 -> weaponStats.add("The warband has good hitting power at average Strength ${avgStrength.roundToInt()}")
                avgStrength <= 3 -> weaponStats.add("The warband has lower strength attacks averaging ${avgStrength.roundToInt()}")
            }
        }
        
        // Ability Pool Analysis
        val abilityTypes = mutableMapOf<String, Int>()
        // Abilities are counted by activation type. Activation types other than the four named
        // ones are ignored.
        warcryUnits.forEach { unit ->
            unit.wcAbilities.forEach { ability ->
                val type = when (ability.activation.type) {
                    WCAbilityActivationType.DOUBLE -> "Double"
                    WCAbilityActivationType.TRIPLE -> "Triple"
                    WCAbilityActivationType.QUAD -> "Quad"
                    WCAbilityActivationType.REACTION -> "Reaction"
                    else -> null
                }
                type?.let { abilityTypes[it] = (abilityTypes[it] ?: 0) + 1 }
            }
        }
        
        // Types are listed most common first with singular or plural wording, for example "3
        // Double abilities, 1 Reaction ability".
        if (abilityTypes.isNotEmpty()) {
            val abilityDescriptions = abilityTypes.entries
                .sortedByDescending { it.value }
                .map { "${it.value} ${it.key} ${if (it.value == 1) "ability" else "abilities"}" }
            weaponStats.add("The warband has special abilities: ${abilityDescriptions.joinToString(", ")}")
        }
        
        // Falls back to the name-based analysis when no weapon or ability sentence was produced.
        return if (weaponStats.isNotEmpty()) {
            weaponStats.joinToString(". ", postfix = ".")
        } else {
            analyzeWeapons(force)
        }
    }

    /**
     * Analyze an Age of Sigmar 4e force and extract key statistics
     */
    private fun analyzeAgeOfSigmar4e(force: ForceInterface): String {
        // The gatherer fills these three collections together. Regiment subdivisions and their
        // nested units land in unitsPerRegiment, and allUnits receives every WAOS4eUnit found.
        val regiments = mutableListOf<SubdivisionInterface>()
        val allUnits = mutableListOf<WAOS4eUnit>()
        val unitsPerRegiment = mutableMapOf<String, List<WAOS4eUnit>>()
        gatherAos4eUnits(regiments, unitsPerRegiment, allUnits, force.subdivisions)

        val aos4Units = allUnits

        // A force with no WAOS4eUnit at any depth produces no text.
        if (aos4Units.isEmpty()) return ""

        val stats = mutableListOf<String>()

        // Regimental organization
        if (regiments.isNotEmpty()) {
            val regimentParts = mutableListOf<String>()
            // "regiment" gets an "s" only when there is more than one.
            regimentParts.add("The army is organized into ${regiments.size} regiment${if (regiments.size > 1) "s" else ""}")

            // Show details for each regiment
            val regimentDetails = mutableListOf<String>()
            // The map keeps insertion order, so regiments are described in the order the tree walk
            // found them. Regiments sharing a name share one map entry, holding the units of the
            // last one found.
            for ((regimentName, units) in unitsPerRegiment) {
                val heroes = units.count { it.isHero }
                val monsters = units.count { it.isMonster }
                val regular = units.size - heroes - monsters
                val details = mutableListOf<String>()
                if (heroes > 0) details.add("$heroes hero${if (heroes > 1) "es" else ""}")
                if (monsters > 0) details.add("$monsters monster${if (monsters > 1) "s" else ""}")
                if (regular > 0) details.add("$regular unit${if (regular > 1) "s" else ""}")
                if (details.isNotEmpty()) {
                    regimentDetails.add("$regimentName (${details.joinToString(", ")})")
                }
            }

            if (regimentDetails.isNotEmpty()) {
                // Regiment descriptions are joined with " and ", for example "consisting of A (1
                // hero, 2 units) and B (1 monster)".
                regimentParts.add("consisting of ${regimentDetails.joinToString(" and ")}")
            }
            val regimentSummary = regimentParts.joinToString(" ")
            stats.add(regimentSummary)
        }

        // Unit composition analysis
        val heroes = aos4Units.filter { it.isHero }
        val monsters = aos4Units.filter { it.isMonster }
        val behemoths = aos4Units.filter { it.isBehemoth }
        val battleline = aos4Units.filter { it.isBattleline }
        val cavalry = aos4Units.filter { it.isCavalry }
        val artillery = aos4Units.filter { it.isArtillery || it.isWarMachine }
        val wizards = aos4Units.filter { it.isWizard }
        val priests = aos4Units.filter { it.isPriest }

        // Army composition overview
        val compositionParts = mutableListOf<String>()
        if (heroes.isNotEmpty()) compositionParts.add("${heroes.size} ${if (heroes.size == 1) "hero" else "heroes"}")
        if (battleline.isNotEmpty()) compositionParts.add("${battleline.size} battleline ${if (battleline.size == 1) "unit" else "units"}")
        // A monster that is also a behemoth is reported only under behemoths, so this count covers
        // the monsters that are not behemoths.
        if (monsters.isNotEmpty() && !behemoths.containsAll(monsters)) {
            val nonBehemothMonsters = monsters.filter { !it.isBehemoth }
            if (nonBehemothMonsters.isNotEmpty()) {
                compositionParts.add("${nonBehemothMonsters.size} ${if (nonBehemothMonsters.size == 1) "monster" else "monsters"}")
            }
        }
        if (behemoths.isNotEmpty()) compositionParts.add("${behemoths.size} ${if (behemoths.size == 1) "behemoth" else "behemoths"}")
        if (cavalry.isNotEmpty()) compositionParts.add("${cavalry.size} cavalry ${if (cavalry.size == 1) "unit" else "units"}")
        if (artillery.isNotEmpty()) compositionParts.add("${artillery.size} artillery ${if (artillery.size == 1) "piece" else "pieces"}")

        if (compositionParts.isNotEmpty()) {
            // English list style: two parts are joined by "and", and three or more use commas with
            // a final ", and".
            val composition = when (compositionParts.size) {
                1 -> compositionParts[0]
                2 -> "${compositionParts[0]} and ${compositionParts[1]}"
                else -> compositionParts.dropLast(1).joinToString(", ") + ", and ${compositionParts.last()}"
            }
            stats.add("The army fields $composition")
        }

        // Collect movement, save, wound and control values
        val movementValues = mutableListOf<Int>()
        val saveValues = mutableListOf<Int>()
        val woundValues = mutableListOf<Int>()
        val controlValues = mutableListOf<Int>()
        // Each stat is parsed separately. A unit missing one value still contributes its other
        // values.
        for (unit in aos4Units) {
            // Movement
            val movementValue = unit.movement.replace("\"", "").toIntOrNull()
            if (movementValue != null) {
                movementValues.add(movementValue)
            }

            // Save
            val saveValue = unit.save.replace("+", "").toIntOrNull()
            if (saveValue != null) {
                saveValues.add(saveValue)
            }

            // Wounds
            val woundValue = unit.wounds.toIntOrNull()
            if (woundValue != null) {
                woundValues.add(woundValue)
            }

            // Control
            val controlValue = unit.control.toIntOrNull()
            if (controlValue != null) controlValues.add(controlValue)
        }

        if (movementValues.isNotEmpty()) {
            val avgMovement = movementValues.average()
            val fastUnits = movementValues.count { it >= 8 }
            val veryFastUnits = movementValues.count { it >= 10 }
            val flyingUnits = aos4Units.count { it.canFly }
            // Branches are tried in order. The "> 0" guards matter because integer division gives
            // a threshold of 0 for small armies. With 3 units, one flyer already counts as
            // exceptional mobility.
            if (flyingUnits > 0 && flyingUnits >= aos4Units.size / 2) stats.add("The army has exceptional mobility with $flyingUnits flying units")
            else if (veryFastUnits > 0 && veryFastUnits >= aos4Units.size / 3) stats.add("The army is highly mobile with $veryFastUnits units moving 10\" or more")
            else if (fastUnits > 0 && fastUnits >= aos4Units.size / 2) stats.add("The army has good mobility with $fastUnits units moving 8\" or more")
            else if (avgMovement >= 6.0) stats.add("The army has solid movement averaging ${avgMovement.roundToInt()}\"")
            else if (avgMovement <= 4.0) stats.add("The army is relatively slow with ${avgMovement.roundToInt()}\" average movement")
        }

        if (saveValues.isNotEmpty()) {
            val bestSave = saveValues.minOrNull() ?: 7
            val avgSave = saveValues.average()
            val heavyArmor = saveValues.count { it <= 3 }
            val goodArmor = saveValues.count { it <= 4 }
            // Lower save numbers are better. With 6 units, three at 3+ or better make the army
            // heavily armoured. The later checks use the best save, two thirds of units at 4+,
            // then an average of 5 or worse.
            if (heavyArmor > 0 && heavyArmor >= aos4Units.size / 2) stats.add("The army is heavily armored with $heavyArmor units having 3+ or better saves")
            else if (bestSave <= 2) stats.add("The army includes elite units with 2+ saves")
            else if (goodArmor >= aos4Units.size * 2 / 3) stats.add("The army has solid protection with most units having 4+ or better saves")
            else if (avgSave >= 5.0) stats.add("The army relies more on numbers than armor with average ${avgSave.roundToInt()}+ saves")
        }

        if (woundValues.isNotEmpty()) {
            val totalWounds = woundValues.sum()
            val avgWounds = woundValues.average()
            val toughUnits = woundValues.count { it >= 10 }
            val eliteUnits = woundValues.count { it >= 5 }
            // The wound total is always reported. The next chain adds at most one descriptive
            // sentence, trying 10+ wound units, then the majority at 5+, then the average bands.
            stats.add("The army has a total wound pool of $totalWounds")
            if (toughUnits >= 3) stats.add("It contains $toughUnits tough units with 10+ wounds each")
            else if (eliteUnits > 0 && eliteUnits >= aos4Units.size / 2) stats.add("Most units are durable with $eliteUnits having 5+ wounds")
            else if (avgWounds >= 6.0) stats.add("Units are resilient, averaging ${avgWounds.roundToInt()} wounds each")
            else if (avgWounds <= 3.0) stats.add("This is a horde-style army averaging ${avgWounds.roundToInt()} wounds per unit")
        }

        if (controlValues.isNotEmpty()) {
            val totalControl = controlValues.sum()
            val avgControl = controlValues.average()
            stats.add("The army has $totalControl total Control for objective play")
            // The average is tried first. The total-based sentence applies only when the average
            // is under 2 but the total reaches twice the unit count.
            if(avgControl >= 2.0) stats.add("Units provide strong board control averaging ${avgControl.roundToInt()} Control each")
            else if (totalControl >= aos4Units.size * 2) stats.add("Good objective presence with abundant Control values")
        }

        // Special units
        if (wizards.isNotEmpty() || priests.isNotEmpty()) {
            val magicParts = mutableListOf<String>()
            if (wizards.isNotEmpty()) magicParts.add("${wizards.size} ${if (wizards.size == 1) "wizard" else "wizards"}")
            if (priests.isNotEmpty()) magicParts.add("${priests.size} ${if (priests.size == 1) "priest" else "priests"}")

            // The enclosing check makes sure at least one part exists, so index 0 is always
            // present here.
            val magicDesc = if (magicParts.size == 2) "${magicParts[0]} and ${magicParts[1]}" else magicParts[0]
            stats.add("The army has magical support with $magicDesc")
        }

        // Centerpiece models
        if (behemoths.isNotEmpty()) {
            // At most two behemoths are named, taken in gather order.
            val behemothNames = behemoths.take(2).map { it.name }
            if (behemothNames.size == 1) {
                stats.add("Centerpiece model: ${behemothNames[0]}")
            } else {
                stats.add("Centerpiece models include ${behemothNames.joinToString(" and ")}")
            }
        }

        return if (stats.isNotEmpty()) {
            stats.joinToString(". ", postfix = ".")
        } else ""
    }

    // --- Warhammer Age of Sigmar 4th Edition Specific Analysis ---

    /**
     * Analyzes Age of Sigmar 4th edition army weapon statistics
     */
    private fun analyzeAgeOfSigmar4eWeapons(force: ForceInterface): String {
        // Gathers WAOS4eUnit instances at every depth without regiment grouping. Each attack
        // profile then feeds the statistics lists.
        val allAos4Units = mutableListOf<WAOS4eUnit>()
        gatherAos4eWeaponUnits(allAos4Units, force.subdivisions)

        if (allAos4Units.isEmpty()) return ""

        val weaponAnalysis = mutableListOf<String>()

        // Collect weapon statistics
        val attacks = mutableListOf<Int>()
        val toHitValues = mutableListOf<Int>()
        val toWoundValues = mutableListOf<Int>()
        val rendValues = mutableListOf<Int>()
        val damageValues = mutableListOf<String>()
        val rangeValues = mutableListOf<Int>()

        // Each attack profile contributes one entry per stat. "+", "-" and quotes are stripped
        // before integer parsing, so "3+" gives 3, Rend "-1" gives 1 and 12" gives 12.
        allAos4Units.forEach { unit ->
            unit.allAttacks.forEach { weapon ->
                // Parse attacks
                weapon.attacks.toIntOrNull()?.let { attacks.add(it) }

                // Parse to hit values
                weapon.toHit.replace("+", "").toIntOrNull()?.let { toHitValues.add(it) }

                // Parse to wound values
                weapon.toWound.replace("+", "").toIntOrNull()?.let { toWoundValues.add(it) }

                // Parse rend values
                weapon.rend.replace("-", "").toIntOrNull()?.let { rendValues.add(it) }

                // Collect damage values
                if (weapon.damage.isNotEmpty()) {
                    damageValues.add(weapon.damage)
                }

                // Parse range values
                weapon.range.replace("\"", "").toIntOrNull()?.let { rangeValues.add(it) }
            }
        }

        // Analyze attack counts
        if (attacks.isNotEmpty()) {
            // The total-attacks branch compares against four attacks per unit. For example, 5
            // units with 20 or more attacks in all qualify.
            val totalAttacks = attacks.sum()
            val avgAttacks = attacks.average()
            val highAttackWeapons = attacks.count { it >= 5 }

            when {
                highAttackWeapons >= 5 -> weaponAnalysis.add("The army has exceptional attack output with $highAttackWeapons weapons having 5+ attacks")
                avgAttacks >= 3.0 -> weaponAnalysis.add("The army has good offensive output averaging ${avgAttacks.roundToInt()} attacks per weapon")
                totalAttacks >= allAos4Units.size * 4 -> weaponAnalysis.add("The army is offense-focused with $totalAttacks total attacks")
            }
        }

        // Analyze accuracy
        if (toHitValues.isNotEmpty()) {
            val avgHit = toHitValues.average()
            val eliteAccuracy = toHitValues.count { it <= 2 }
            val goodAccuracy = toHitValues.count { it <= 3 }

            when {
                // Integer division: with fewer than 3 hit values the threshold is 0, so at
                // least one weapon hitting on 2+ is also required.
                eliteAccuracy > 0 && eliteAccuracy >= toHitValues.size / 3 -> weaponAnalysis.add("Elite accuracy with many weapons hitting on 2+")
                // Multiplying before dividing keeps precision. With 6 hit values, 4 at 3+ or
                // better count as most.
                goodAccuracy >= toHitValues.size * 2 / 3 -> weaponAnalysis.add("Good accuracy with most weapons hitting on 3+ or better")
                avgHit <= 3.5 -> weaponAnalysis.add("Reliable hitting with average ${avgHit.roundToInt()}+ to hit")
            }
        }

        // Analyze wounding
        if (toWoundValues.isNotEmpty()) {
            val avgWound = toWoundValues.average()
            val strongWounding = toWoundValues.count { it <= 3 }

            when {
                // As with accuracy, size / 2 is integer division; a single wound value gives a
                // threshold of 0, so at least one weapon wounding on 3+ is also required.
                strongWounding > 0 && strongWounding >= toWoundValues.size / 2 -> weaponAnalysis.add("Strong wounding capability with many weapons wounding on 3+ or better")
                // Reached only when fewer than half the values wound on 3+. A low enough average
                // still earns the milder sentence.
                avgWound <= 3.5 -> weaponAnalysis.add("Good damage potential with average ${avgWound.roundToInt()}+ to wound")
            }
        }

        // Analyze armor penetration
        if (rendValues.isNotEmpty()) {
            // Rend values are magnitudes after the minus is stripped, so 2 means Rend -2.
            val highRend = rendValues.count { it >= 2 }
            val anyRend = rendValues.count { it >= 1 }

            when {
                highRend >= 3 -> weaponAnalysis.add("Excellent armor penetration with $highRend weapons having Rend -2 or better")
                anyRend > 0 && anyRend >= rendValues.size / 2 -> weaponAnalysis.add("Good armor penetration across the army")
                // Reached only when the earlier checks fail, so it covers armies with few rending
                // weapons. At most two weapons with any rend still give the "Limited" sentence.
                anyRend <= 2 -> weaponAnalysis.add("Limited armor penetration capabilities")
            }
        }

        // Analyze damage distribution
        if (damageValues.isNotEmpty()) {
            // Any damage text containing D3 or D6, or a plain integer of 3 or more, counts as high
            // damage.
            val highDamage = damageValues.count {
                it.contains("D6") || it.contains("d6") ||
                        it.contains("D3") || it.contains("d3") ||
                        (it.toIntOrNull() ?: 0) >= 3
            }
            // Any damage string containing a D in either case counts as variable, which includes
            // every value counted as dice above.
            val variableDamage = damageValues.count { it.contains("D", ignoreCase = true) }

            when {
                highDamage >= 3 -> weaponAnalysis.add("Multiple high-damage weapons for taking down tough targets")
                variableDamage > 0 && variableDamage >= damageValues.size / 3 -> weaponAnalysis.add("Variable damage output with many D3/D6 damage weapons")
            }
        }

        // Analyze shooting capabilities
        if (rangeValues.isNotEmpty()) {
            // Ranges of 3 or more count as shooting, 12 or more as missile weapons and 18 or more
            // as long range.
            val rangedWeapons = rangeValues.count { it >= 3 }
            val longRangeWeapons = rangeValues.count { it >= 18 }
            val missileWeapons = rangeValues.count { it >= 12 }

            when {
                longRangeWeapons >= 3 -> weaponAnalysis.add("Strong ranged presence with $longRangeWeapons long-range weapons (18\"+)")
                // The threshold is a third of the unit count. The "> 0" guard stops armies of
                // fewer than 3 units from matching with zero missile weapons.
                missileWeapons > 0 && missileWeapons >= allAos4Units.size / 3 -> weaponAnalysis.add("Good shooting support with $missileWeapons missile weapons")
                // Only reached when every parsed range is below 3, so no weapon is 12"+.
                rangedWeapons == 0 -> weaponAnalysis.add("Pure melee army with no ranged attacks")
                rangedWeapons <= 2 -> weaponAnalysis.add("Primarily melee-focused with limited shooting")
            }
        }

        // Analyze special abilities
        val allAbilities = allAos4Units.flatMap { unit ->
            unit.activatedAbilities + unit.passiveAbilities
        }
        // These count units, not abilities: a unit with any spell or prayer ability counts once.
        val spellcasters = allAos4Units.count { it.spellAbilities.isNotEmpty() }
        val prayerUsers = allAos4Units.count { it.prayerAbilities.isNotEmpty() }

        // Activated and passive abilities are summed across all units in the ability count.
        if (allAbilities.isNotEmpty() || spellcasters > 0 || prayerUsers > 0) {
            val magicElements = mutableListOf<String>()
            if (allAbilities.isNotEmpty()) magicElements.add("${allAbilities.size} special abilities")
            if (spellcasters > 0) magicElements.add("$spellcasters spellcasting units")
            if (prayerUsers > 0) magicElements.add("$prayerUsers units with prayers")

            weaponAnalysis.add("The army has ${magicElements.joinToString(", ")}")
        }

        // Falls back to the name-based analysis when no weapon sentence was produced.
        return if (weaponAnalysis.isNotEmpty()) {
            "${weaponAnalysis.joinToString(". ")}."
        } else {
            analyzeWeapons(force)
        }
    }

    // Builds the text summary for a Kill Team 3e force: its size, composition, stats and abilities.
    private fun analyzeKillTeam3e(force: ForceInterface): String {
        // Reads KT3eUnit instances from top-level subdivisions and describes team size, leaders,
        // stat averages and ability totals.
        val units = force.subdivisions.flatMap { it.units }
        val kt3Units = units.filterIsInstance<KT3eUnit>()

        if (kt3Units.isEmpty()) return ""

        val summaryParts = mutableListOf<String>()

        // Single operative vs kill team
        if (kt3Units.size == 1) {
            // generateSummary calls this only after finding more than one unit, so this branch
            // applies when only one of those units is a KT3eUnit.
            val unit = kt3Units.first()
            val unitParts = mutableListOf<String>()

            // The cost name here is the literal word Points, not the game system's
            // primaryCostName.
            unitParts.add("This ${force.primaryCost} Points kill team consists of a single ${unit.name}")

            // Raw strings are shown without parsing, and each stat is skipped when empty. Parts
            // are joined with commas.
            if (unit.movement.isNotEmpty()) unitParts.add("Movement ${unit.movement}\"")
            if (unit.actionPointLimit.isNotEmpty()) unitParts.add("APL ${unit.actionPointLimit}")
            if (unit.save.isNotEmpty()) unitParts.add("Save ${unit.save}")
            if (unit.wounds.isNotEmpty()) unitParts.add("Wounds ${unit.wounds}")

            val weaponCount = unit.weapons.size
            if (weaponCount > 0) unitParts.add("armed with $weaponCount weapon${if (weaponCount > 1) "s" else ""}")

            return unitParts.joinToString(", ", postfix = ".")
        }

        // Kill Team composition
        val totalOperatives = kt3Units.size
        // Leaders are the operatives flagged isChief.
        val leaders = kt3Units.count { it.isChief }

        val compositionParts = mutableListOf<String>()
        compositionParts.add("The kill team consists of $totalOperatives operative${if (totalOperatives > 1) "s" else ""}")

        if (leaders > 0) {
            compositionParts.add("including $leaders leader${if (leaders > 1) "s" else ""}")
        }

        summaryParts.add(compositionParts.joinToString(" "))

        // Team characteristics analysis
        val operatives = kt3Units
        val movements = operatives.mapNotNull { it.movement.toIntOrNull() }
        val apls = operatives.mapNotNull { it.actionPointLimit.toIntOrNull() }
        val wounds = operatives.mapNotNull { it.wounds.toIntOrNull() }
        // A "-" save becomes 7, the worst value, so it raises the average. "3+" becomes 3.
        val saves = operatives.mapNotNull { it.save.replace("+", "").replace("-", "7").toIntOrNull() }

        // Team speed analysis
        if (movements.isNotEmpty()) {
            val avgMovement = movements.average()
            val highMovementOps = movements.count { it >= 6 }

            when {
                // The threshold uses integer division on the operative count. With 7 operatives, 3
                // at 6 or more movement give the "Fast team" sentence.
                highMovementOps >= operatives.size / 2 -> summaryParts.add("Fast team with many operatives having 6\" or more movement")
                avgMovement >= 5.5 -> summaryParts.add("Mobile team with average ${avgMovement.roundToInt()}\" movement")
            }
        }

        // Action economy analysis
        if (apls.isNotEmpty()) {
            val avgAPL = apls.average()
            val highAPLOps = apls.count { it >= 3 }

            when {
                // The APL checks mirror movement: half the team at 3 or more first, then an
                // average of 2.5 or more.
                highAPLOps >= operatives.size / 2 -> summaryParts.add("Elite team with many 3+ APL operatives")
                avgAPL >= 2.5 -> summaryParts.add("High action economy with average ${avgAPL.roundToInt()} APL")
            }
        }

        // Durability analysis
        if (saves.isNotEmpty() && wounds.isNotEmpty()) {
            // Both saves and wounds must have parsed values. The checks go from tough individuals
            // to the averaged save and wound profile.
            val avgSave = saves.average()
            val avgWounds = wounds.average()
            val highWoundOps = wounds.count { it >= 10 }

            when {
                highWoundOps >= 2 -> summaryParts.add("Resilient team with $highWoundOps tough operatives (10+ wounds)")
                avgSave <= 4.0 && avgWounds >= 8.0 -> summaryParts.add("Durable team with good saves and wound pools")
                avgWounds >= 9.0 -> summaryParts.add("High wound count with average ${avgWounds.roundToInt()} wounds per operative")
            }
        }

        // Special abilities analysis
        val totalAbilities = kt3Units.sumOf { it.abilities.size }
        // Totals add list sizes across operatives, so shared actions on several operatives are
        // counted once per operative.
        val totalActions = kt3Units.sumOf { it.actions.size }
        val totalPowers = kt3Units.sumOf { it.powers.size }

        val specialFeatures = mutableListOf<String>()
        if (totalAbilities > 0) specialFeatures.add("$totalAbilities abilities")
        if (totalActions > 0) specialFeatures.add("$totalActions unique actions")
        if (totalPowers > 0) specialFeatures.add("$totalPowers psychic powers")

        if (specialFeatures.isNotEmpty()) {
            summaryParts.add("The team has ${specialFeatures.joinToString(", ")}")
        }

        // The composition sentence is always added first, so a kill team with two or more
        // operatives always yields text.
        return if (summaryParts.isNotEmpty()) {
            summaryParts.joinToString(". ", postfix = ".")
        } else ""
    }


    private fun analyzeKillTeam3eWeapons(force: ForceInterface): String {
        val allUnits = force.subdivisions.flatMap { it.units }
        val kt3Units = allUnits.filterIsInstance<KT3eUnit>()
        
        if (kt3Units.isEmpty()) return ""
        
        val weaponStats = mutableListOf<String>()
        
        // Weapons are gathered from all operatives. With no weapons at all, this section is empty
        // and does not fall back.
        val allWeapons = kt3Units.flatMap { it.weapons }
        if (allWeapons.isEmpty()) return ""
        
        val totalWeapons = allWeapons.size
        // The melee flag decides the split. Every weapon without it counts as ranged.
        val meleeWeapons = allWeapons.filter { it.melee }
        val rangedWeapons = allWeapons.filter { !it.melee }
        
        // Basic loadout analysis
        val weaponParts = mutableListOf<String>()
        if (rangedWeapons.isNotEmpty()) weaponParts.add("${rangedWeapons.size} ranged")
        if (meleeWeapons.isNotEmpty()) weaponParts.add("${meleeWeapons.size} melee")
        
        if (weaponParts.isNotEmpty()) {
            weaponStats.add("The kill team is equipped with ${weaponParts.joinToString(" and ")} weapons")
        }
        
        // Power analysis using KT3e specific stats
        if (rangedWeapons.isNotEmpty()) {
            // Matching is by substring, ignoring case, so any rule text containing these letters,
            // such as AP, counts toward special weapons.
            val specialWeapons = rangedWeapons.count { weapon ->
                val specialRules = weapon.specialRules
                specialRules.contains("AP", ignoreCase = true) ||
                specialRules.contains("Hot", ignoreCase = true) ||
                specialRules.contains("Blast", ignoreCase = true) ||
                specialRules.contains("Torrent", ignoreCase = true) ||
                specialRules.contains("Silent", ignoreCase = true) ||
                specialRules.contains("Indirect", ignoreCase = true)
            }
            
            // Simple heuristic for high damage - look for damage parts that suggest big numbers
            val highDamageWeapons = rangedWeapons.count { weapon ->
                val damage = weapon.damage
                // Look for higher damage values in @/@ format
                if (damage.contains("/")) {
                    // The number after the last slash is read, so "3/5" gives 5 and counts as high
                    // damage. Damage text without a slash never counts.
                    val hitDamage = damage.split("/").lastOrNull()?.toIntOrNull()
                    hitDamage != null && hitDamage >= 5  // 5+ hit damage suggests powerful weapon
                } else {
                    false
                }
            }
            
            // Checks go from two or more high-damage weapons, to two or more special weapons, to
            // four or more ranged weapons. Only the first match is added.
            if (highDamageWeapons >= 2) {
                weaponStats.add("Strong firepower with $highDamageWeapons high-damage weapons")
            } else if (specialWeapons >= 2) {
                weaponStats.add("Multiple special weapons providing tactical flexibility")
            } else if (rangedWeapons.size >= 4) {
                weaponStats.add("Shooting-focused team with ${rangedWeapons.size} ranged weapons")
            }
        }
        
        if (meleeWeapons.isNotEmpty()) {
            // A melee weapon counts as powerful when its special rules or critical-hit rules
            // contain any listed word.
            val powerMeleeWeapons = meleeWeapons.count { weapon ->
                val specialRules = weapon.specialRules
                val criticalRules = weapon.criticalHitsRules
                specialRules.contains("Lethal", ignoreCase = true) ||
                specialRules.contains("Brutal", ignoreCase = true) ||
                specialRules.contains("Rending", ignoreCase = true) ||
                criticalRules.contains("MW", ignoreCase = true) ||
                criticalRules.contains("Stun", ignoreCase = true)
            }
            
            if (powerMeleeWeapons >= 2) {
                weaponStats.add("Good close combat capability with $powerMeleeWeapons power weapons")
            } else if (meleeWeapons.size >= 3) {
                weaponStats.add("Strong melee presence with ${meleeWeapons.size} close combat weapons")
            }
        }
        
        // Balance analysis
        if (rangedWeapons.isNotEmpty() && meleeWeapons.isNotEmpty()) {
            // Ranged-to-melee ratio. 4 ranged and 5 melee give 0.8, which is balanced. Ratios
            // between 1.2 and 2.0, or between 0.5 and 0.8, add nothing.
            val rangedRatio = rangedWeapons.size.toFloat() / meleeWeapons.size
            if (rangedRatio in 0.8f..1.2f) {
                weaponStats.add("Balanced loadout for all-range combat")
            } else if (rangedRatio > 2.0f) {
                weaponStats.add("Shooting-focused with backup melee options")
            } else if (rangedRatio < 0.5f) {
                weaponStats.add("Assault-focused with limited shooting")
            }
        }
        
        // Falls back to the name-based analysis when no weapon sentence was produced.
        return if (weaponStats.isNotEmpty()) {
            weaponStats.joinToString(". ", postfix = ".")
        } else {
            analyzeWeapons(force) // Fallback to generic analysis
        }
    }

    /**
     * Analyze Horus Heresy 3rd Edition force for deeper insights
     */
    private fun analyzeHorusHeresy3e(force: ForceInterface): String {
        // Gathers WHH3eUnit instances from every depth of the subdivision tree.
        val allHh3Units = mutableListOf<WHH3eUnit>()

        // Gather all units
        gatherHh3eUnits(allHh3Units, force.subdivisions)

        val hh3Units = allHh3Units
        if (hh3Units.isEmpty()) return ""

        val stats = mutableListOf<String>()

        // Legion/Faction Organization
        val legionName = force.subdivisions.firstOrNull()?.force?.catalogueName ?: ""
        // Faction and detachment type come from the first top-level subdivision only, whatever the
        // others hold.
        val detachmentType = force.subdivisions.firstOrNull()?.type ?: ""
        if (legionName.isNotEmpty()) {
            val allegiance = when {
                // Loyalist is checked before Traitor, so a force with both keywords is described
                // as Loyalist.
                hh3Units.any { it.keywords.any { kw -> kw.contains("Loyalist", true) } } -> "Loyalist"
                hh3Units.any { it.keywords.any { kw -> kw.contains("Traitor", true) } } -> "Traitor"
                else -> ""
            }
            if (allegiance.isNotEmpty()) {
                // Example: "This Loyalist <catalogue> force is organized as a <type>", with the
                // type inserted exactly as stored.
                stats.add("This $allegiance $legionName force is organized as a $detachmentType")
            } else {
                stats.add("This $legionName force is organized as a $detachmentType")
            }
        }

        // Categorize units by type
        val infantry = hh3Units.filter { unit ->
            unit.keywords.any { it.contains("Infantry", true) }
        }
        // Units with any vehicle profile count as vehicles, even when they also carry an Infantry
        // keyword.
        val vehicles = hh3Units.filter { unit ->
            unit.allVehicleProfiles.isNotEmpty()
        }
        val dreadnoughts = hh3Units.filter { unit ->
            unit.keywords.any { it.contains("Dreadnought", true) }
        }
        val primarchs = hh3Units.filter { unit ->
            unit.keywords.any { it.contains("Primarch", true) }
        }
        // Characters include units whose keywords contain Character or Unique, so primarchs with
        // such keywords also appear here.
        val characters = hh3Units.filter { unit ->
            unit.keywords.any { it.contains("Character", true) } ||
                    unit.keywords.any { it.contains("Unique", true) }
        }

        // Force composition by unit type
        val compositionParts = mutableListOf<String>()
        if (primarchs.isNotEmpty()) {
            compositionParts.add("${primarchs.size} Primarch${if (primarchs.size > 1) "s" else ""}")
        }
        if (characters.isNotEmpty() && characters != primarchs) {
            // Non-primarch characters are counted as the difference in list sizes. The sentence is
            // added only when that difference is positive.
            val nonPrimarchChars = characters.size - primarchs.size
            if (nonPrimarchChars > 0) {
                compositionParts.add("$nonPrimarchChars character${if (nonPrimarchChars > 1) "s" else ""}")
            }
        }
        if (infantry.isNotEmpty()) {
            compositionParts.add("${infantry.size} infantry unit${if (infantry.size > 1) "s" else ""}")
        }
        if (dreadnoughts.isNotEmpty()) {
            compositionParts.add("${dreadnoughts.size} dreadnought${if (dreadnoughts.size > 1) "s" else ""}")
        }
        if (vehicles.isNotEmpty()) {
            compositionParts.add("${vehicles.size} vehicle${if (vehicles.size > 1) "s" else ""}")
        }

        if (compositionParts.isNotEmpty()) {
            // English list style, as in the other analyzers.
            val composition = when (compositionParts.size) {
                1 -> compositionParts[0]
                2 -> "${compositionParts[0]} and ${compositionParts[1]}"
                else -> compositionParts.dropLast(1).joinToString(", ") + ", and ${compositionParts.last()}"
            }
            stats.add("The force contains $composition")
        }

        // Special unit specializations
        val terminators = hh3Units.filter { unit ->
            unit.name.contains("Terminator", true) ||
                    unit.keywords.any { it.contains("Terminator", true) }
        }
        // Jump Infantry and Heavy Support are detected by keyword substrings. Terminators are also
        // detected by unit name.
        val jumpInfantry = hh3Units.filter { unit ->
            unit.keywords.any { it.contains("Jump", true) }
        }
        val heavySupport = hh3Units.filter { unit ->
            unit.keywords.any { it.contains("Heavy Support", true) }
        }

        val specializations = mutableListOf<String>()
        // Each specialization needs at least two matching units before it is mentioned.
        if (terminators.size >= 2) {
            specializations.add("${terminators.size} Terminator units for elite assault")
        }
        if (jumpInfantry.size >= 2) {
            specializations.add("${jumpInfantry.size} Jump Infantry units for rapid deployment")
        }
        if (heavySupport.size >= 2) {
            specializations.add("${heavySupport.size} Heavy Support units for firepower")
        }

        if (specializations.isNotEmpty()) {
            stats.add("Specialized units include ${specializations.joinToString(", ")}")
        }

        // Toughness and Survivability Analysis
        val toughnessValues = mutableListOf<Int>()
        val saveValues = mutableListOf<Int>()
        val woundValues = mutableListOf<Int>()

        // Values are collected per model profile, so a unit with several profiles contributes
        // several entries.
        hh3Units.forEach { unit ->
            unit.allModelProfiles.forEach { profile ->
                profile.toughness.toIntOrNull()?.let { toughnessValues.add(it) }
                profile.save.replace("+", "").toIntOrNull()?.let { saveValues.add(it) }
                profile.wounds.toIntOrNull()?.let { woundValues.add(it) }
            }
        }

        if (toughnessValues.isNotEmpty()) {
            val avgToughness = toughnessValues.average()
            val maxToughness = toughnessValues.maxOrNull() ?: 0

            // A high average is reported first. Otherwise one model with Toughness 7 or more is
            // mentioned.
            if (avgToughness >= 5.0) {
                stats.add("High durability with average Toughness ${avgToughness.roundToInt()}")
            } else if (maxToughness >= 7) {
                stats.add("Includes tough units with Toughness $maxToughness")
            }
        }

        if (saveValues.isNotEmpty()) {
            val bestSave = saveValues.minOrNull() ?: 7
            val avgSave = saveValues.average()

            // 2+ and 3+ are counted over profiles. The 3+ count is compared against half the unit
            // count, for example 3 profiles for 6 units.
            val termSaves = saveValues.count { it <= 2 }
            val powerArmor = saveValues.count { it == 3 }

            if (termSaves >= 5) {
                stats.add("Heavy elite force with $termSaves units having 2+ saves")
            } else if (powerArmor >= hh3Units.size / 2) {
                stats.add("Strong armor across the force with widespread 3+ saves")
            } else if (bestSave <= 2 && termSaves > 0) {
                stats.add("Elite units with Terminator armor (2+ saves)")
            }
        }

        // Vehicle Armor Analysis
        if (vehicles.isNotEmpty()) {
            val vehicleStats = mutableListOf<String>()
            // A string is added for each heavy profile. Only whether any exists is checked, so the
            // count is never reported.
            vehicles.forEach { unit ->
                unit.allVehicleProfiles.forEach { vehicle ->
                    val hp = vehicle.hullPoints.toIntOrNull() ?: 0
                    val front = vehicle.front.toIntOrNull() ?: 0

                    // A vehicle profile counts as heavily armoured with 5 or more hull points or
                    // front armour of 14 or more. Unparsable values count as 0.
                    if (hp >= 5 || front >= 14) {
                        vehicleStats.add("heavy armor")
                    }
                }
            }

            if (vehicleStats.contains("heavy armor")) {
                stats.add("Armored support includes vehicles with heavy armor values")
            }
        }

        // Rite of War detection
        val riteOfWar = hh3Units.firstOrNull { unit ->
            unit.rules.any { it.name.contains("Rite of War", true) }
        }
        // Uses the first unit with a Rite of War rule, and that unit's first such rule name.
        if (riteOfWar != null) {
            val riteName = riteOfWar.rules.firstOrNull { it.name.contains("Rite of War", true) }?.name ?: ""
            if (riteName.isNotEmpty()) {
                stats.add("Force uses the $riteName")
            }
        }

        return if (stats.isNotEmpty()) {
            stats.joinToString(". ", postfix = ".")
        } else {
            ""
        }
    }


    /**
     * Gathers WHH3eUnit instances at every depth, then classifies and counts their weapons. It
     * falls back to analyzeWeapons when nothing qualifies.
     */
    private fun analyzeHorusHeresy3eWeapons(force: ForceInterface): String {
        val allHh3Units = mutableListOf<WHH3eUnit>()
        gatherHh3eWeaponUnits(allHh3Units, force.subdivisions)

        if (allHh3Units.isEmpty()) return ""

        val weaponStats = mutableListOf<String>()
        val rangedWeapons = mutableListOf<String>()
        val meleeWeapons = mutableListOf<String>()
        var totalWeapons = 0

        // A declared weapon type is used directly. Unknown types fall back to the range text.
        allHh3Units.forEach { unit ->
            unit.allWeapons.forEach { weapon ->
                totalWeapons++
                when (weapon.weaponType) {
                    com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eWeaponType.Ranged -> {
                        rangedWeapons.add(weapon.name)
                    }
                    com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eWeaponType.Melee -> {
                        meleeWeapons.add(weapon.name)
                    }
                    com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eWeaponType.Unknown -> {
                        // Fallback to range-based classification if weapon type is unknown
                        if (weapon.range.isNotEmpty() && !weapon.range.equals("Melee", ignoreCase = true) && !weapon.range.equals("-", ignoreCase = true)) {
                            // A range that is non-empty and is neither "Melee" nor "-" counts as
                            // ranged. Anything else, including an empty range, counts as melee.
                            rangedWeapons.add(weapon.name)
                        } else {
                            meleeWeapons.add(weapon.name)
                        }
                    }
                }
            }
        }

        // Weapon type summary
        if (rangedWeapons.isNotEmpty() || meleeWeapons.isNotEmpty()) {
            val weaponParts = mutableListOf<String>()
            if (rangedWeapons.isNotEmpty()) weaponParts.add("${rangedWeapons.size} ranged")
            if (meleeWeapons.isNotEmpty()) weaponParts.add("${meleeWeapons.size} melee")
            weaponStats.add("Armed with ${weaponParts.joinToString(" and ")} weapons")
        }

        // Special weapon types
        val allWeapons = allHh3Units.flatMap { it.allWeapons }
        // Counts are by name substring, so one weapon can match several families. Plasma is only
        // reported at 3 or more, melta at 2 or more.
        val plasmaWeapons = allWeapons.count { it.name.contains("Plasma", ignoreCase = true) }
        val meltaguns = allWeapons.count { it.name.contains("Melta", ignoreCase = true) }
        val volkiteWeapons = allWeapons.count { it.name.contains("Volkite", ignoreCase = true) }
        val lascannons = allWeapons.count { it.name.contains("Lascannon", ignoreCase = true) }

        // Names containing Power or Force count as power weapons.
        val powerWeapons = allWeapons.count { it.name.contains("Power", ignoreCase = true) || it.name.contains("Force", ignoreCase = true) }
        val chainWeapons = allWeapons.count { it.name.contains("Chain", ignoreCase = true) }

        val specialWeapons = mutableListOf<String>()
        if (plasmaWeapons >= 3) specialWeapons.add("$plasmaWeapons plasma weapons")
        if (meltaguns >= 2) specialWeapons.add("$meltaguns melta weapons")
        if (volkiteWeapons >= 2) specialWeapons.add("$volkiteWeapons volkite weapons")
        if (lascannons >= 3) specialWeapons.add("$lascannons lascannons")
        if (powerWeapons >= 3) specialWeapons.add("$powerWeapons power weapons")
        if (chainWeapons >= 5) specialWeapons.add("$chainWeapons chain weapons")

        if (specialWeapons.isNotEmpty()) {
            weaponStats.add("Notable armament includes ${specialWeapons.joinToString(", ")}")
        }

        // Weapon traits analysis
        val breachingWeapons = allWeapons.count { it.traits.contains("Breaching", ignoreCase = true) }
        // Traits are matched by substring, ignoring case. Each trait has its own minimum count
        // before it is mentioned.
        val rendingWeapons = allWeapons.count { it.traits.contains("Rending", ignoreCase = true) }
        val getsHotWeapons = allWeapons.count { it.traits.contains("Gets Hot", ignoreCase = true) }

        val traitDescriptions = mutableListOf<String>()
        if (breachingWeapons >= 3) traitDescriptions.add("$breachingWeapons Breaching weapons for anti-armor")
        if (rendingWeapons >= 2) traitDescriptions.add("$rendingWeapons Rending weapons")
        if (getsHotWeapons >= 3) traitDescriptions.add("$getsHotWeapons Gets Hot weapons (high risk/reward)")

        if (traitDescriptions.isNotEmpty()) {
            weaponStats.add("Weapon capabilities: ${traitDescriptions.joinToString(", ")}")
        }

        // Range-based classification
        val artilleryCount = allWeapons.count {
            // Quotes are stripped before parsing. Ranges that do not parse count as 0 and land in
            // neither band.
            val rangeNum = it.range.replace("\"", "").toIntOrNull() ?: 0
            rangeNum >= 48
        }
        val closeRangeCount = allWeapons.count {
            val rangeNum = it.range.replace("\"", "").toIntOrNull() ?: 0
            rangeNum in 1..12
        }

        if (artilleryCount >= 3) {
            weaponStats.add("Long-range firepower with $artilleryCount weapons at 48\"+ range")
        } else if (closeRangeCount > 0 && closeRangeCount >= rangedWeapons.size / 2) {
            weaponStats.add("Close-range focused firepower")
        }

        return if (weaponStats.isNotEmpty()) {
            weaponStats.joinToString(". ", postfix = ".")
        } else {
            // Falls back to the name-based analysis when no weapon sentence was produced.
            analyzeWeapons(force) // Fallback to generic analysis
        }
    }

    /**
     * Recursive depth-first collection. Each subdivision's own GenericUnit instances are added
     * before its child subdivisions are visited.
     */
    private fun gatherAllUnits(units: MutableList<GenericUnit>, subdivisions: List<SubdivisionInterface>) {
        subdivisions.forEach { subdivision ->
            units.addAll(subdivision.units.filterIsInstance<GenericUnit>())
            gatherAllUnits(units, subdivision.subdivisions)
        }
    }

    /**
     * Recursive tree walkers that fill lists passed by the caller. They have no state of their
     * own.
     */
    companion object {
        // Walks the subdivision tree. A subdivision whose type or name mentions "Regiment" is recorded
        // as a regiment together with every unit nested below it; other subdivisions are searched further.
        private fun gatherAos4eUnits(
            regiments: MutableList<SubdivisionInterface>,
            unitsPerRegiment: MutableMap<String, List<WAOS4eUnit>>,
            allAos4Units: MutableList<WAOS4eUnit>,
            subdivisions: List<SubdivisionInterface>,
            parentName: String? = null
        ) {
            for (subdivision in subdivisions) {
                // The match ignores case. A subdivision is treated as a regiment when either its
                // type or its name contains the word.
                if (subdivision.type.contains("Regiment", true) || subdivision.name.contains("Regiment", true)) {
                    regiments.add(subdivision)

                    // A regiment's list starts with its own units, then the nested walk adds the
                    // units of every descendant.
                    val regimentUnits = mutableListOf<WAOS4eUnit>().apply {
                        addAll(
                            subdivision.units.filterIsInstance<WAOS4eUnit>()
                        )
                    }

                    // Local recursion over the regiment's descendants. Nested subdivisions are
                    // never checked for being regiments themselves.
                    fun gatherRegimentUnits(subs: List<SubdivisionInterface>) {
                        subs.forEach { s ->
                            regimentUnits.addAll(
                                s.units.filterIsInstance<WAOS4eUnit>()
                            )
                            gatherRegimentUnits(s.subdivisions)
                        }
                    }
                    gatherRegimentUnits(subdivision.subdivisions)

                    // Entries are keyed by subdivision name, so a later regiment with the same
                    // name replaces the earlier entry. The regiments list still keeps both.
                    unitsPerRegiment[subdivision.name] = regimentUnits
                    allAos4Units.addAll(regimentUnits)
                } else {
                    // Units held directly by a subdivision that is not a regiment still count
                    // toward the army totals before its children are searched.
                    allAos4Units.addAll(subdivision.units.filterIsInstance<WAOS4eUnit>())
                    gatherAos4eUnits(
                        regiments,
                        unitsPerRegiment,
                        allAos4Units,
                        subdivision.subdivisions,
                        subdivision.name
                    )
                }
            }
        }

        /**
         * Collects WAOS4eUnit instances at every depth with no regiment handling. Parents are
         * added before their children.
         */
        private fun gatherAos4eWeaponUnits(
            allAos4Units: MutableList<WAOS4eUnit>,
            subdivisions: List<SubdivisionInterface>
        ) {
            subdivisions.forEach { subdivision ->
                allAos4Units.addAll(subdivision.units.filterIsInstance<WAOS4eUnit>())

                gatherAos4eWeaponUnits(allAos4Units, subdivision.subdivisions)
            }
        }

        /**
         * Depth-first collection of WHH3eUnit instances, parents before children. The method is
         * used by the force analysis.
         */
        private fun gatherHh3eUnits(
            allHh3Units: MutableList<WHH3eUnit>,
            subdivisions: List<SubdivisionInterface>
        ) {
            subdivisions.forEach { subdivision ->
                allHh3Units.addAll(subdivision.units.filterIsInstance<WHH3eUnit>())

                gatherHh3eUnits(allHh3Units, subdivision.subdivisions)
            }
        }

        /**
         * Traverses the tree the same way as gatherHh3eUnits and is used by the weapon analysis.
         */
        private fun gatherHh3eWeaponUnits(
            allHh3Units: MutableList<WHH3eUnit>,
            subdivisions: List<SubdivisionInterface>
        ) {
            subdivisions.forEach { subdivision ->
                allHh3Units.addAll(subdivision.units.filterIsInstance<WHH3eUnit>())

                gatherHh3eWeaponUnits(allHh3Units, subdivision.subdivisions)
            }
        }
    }
}
