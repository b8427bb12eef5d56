package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.killteam3e.KT3eUnit

/**
 * Generates a comprehensive narrative summary of a force's composition, tactics, and playstyle.
 * This helper analyzes the force configuration and produces a detailed text summary suitable
 * for display to users. Tailored for each game system with appropriate terminology and analysis.
 */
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
        // Only Age of Sigmar 4e and Horus Heresy 3e collect units from nested subdivisions. Every
        // other system counts only units held directly by top-level subdivisions. allUnits drives
        // the empty, single-unit and size thresholds below, while generateBasicInfo always counts
        // top-level units only. For these two systems, the count stated in the text can therefore
        // be lower than allUnits.size.
        val allUnits = if (force.gameSystem == com.selvivia.forcesmodels.GameSystem.warhammerAgeOfSigmar4thEdition ||
                          force.gameSystem == com.selvivia.forcesmodels.GameSystem.warhammerTheHorusHeresy3rdEdition) {
            // AoS4e and Horus Heresy: gather units from all levels
            val units = mutableListOf<com.selvivia.forcesmodels.GenericUnit>()
            gatherAllUnits(units, force.subdivisions)
            units
        } else {
            force.subdivisions.flatMap { it.units }
        }
        val primaryCost = force.getPrimaryCost()
        val primaryCostName = force.gameSystem.primaryCostName()

        // Returning here means every later branch can assume at least one unit.
        if (allUnits.isEmpty()) {
            return "This $primaryCost $primaryCostName force contains no units."
        }

        // Handle single unit case - provide unit-specific information
        if (allUnits.size == 1) {
            // A single-unit special case applies only when the game system and the unit's concrete
            // type both match. Any other pairing falls through to the default one-line summary.
            val unit = allUnits.first()
            val unitName = unit.getName()

            // Warcry single unit special case
            if (force.gameSystem == com.selvivia.forcesmodels.GameSystem.warcry &&
                unit is com.selvivia.forcesmodels.warcry.WCUnit) {

                val parts = mutableListOf<String>()
                parts.add("This $primaryCost $primaryCostName warband consists of a single $unitName")

                // Add fighter type
                val fighterType = unit.group()
                // An empty group is skipped so the text never shows "()".
                if (fighterType.isNotEmpty()) {
                    parts.add("($fighterType)")
                }

                // Add unit stats
                val stats = mutableListOf<String>()
                // Parse movement - extract numeric value from string like "12\""
                unit.movement.replace("\"", "").toIntOrNull()?.let {
                    stats.add("Move ${it}\"")
                }

                unit.toughness.toIntOrNull()?.let {
                    stats.add("Toughness $it")
                }

                unit.wounds.toIntOrNull()?.let {
                    stats.add("$it Wounds")
                }

                // If no stat parsed, the "with" clause is dropped and the sentence ends after the
                // name or type.
                if (stats.isNotEmpty()) {
                    parts.add("with ${stats.joinToString(", ")}")
                }

                // Parts are joined with single spaces and a full stop is added. For example: "This
                // 200 <cost name> warband consists of a single X (Y) with Move 4", Toughness 3, 10
                // Wounds."
                return "${parts.joinToString(" ")}."
            }

            // AoS4e single unit special case
            if (force.gameSystem == com.selvivia.forcesmodels.GameSystem.warhammerAgeOfSigmar4thEdition &&
                unit is com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit) {

                val parts = mutableListOf<String>()
                parts.add("This $primaryCost $primaryCostName army consists of a single $unitName")

                // Add unit classification (Hero, Monster, etc.)
                val keywords = mutableListOf<String>()
                if (unit.isHero) keywords.add("Hero")
                if (unit.isMonster) keywords.add("Monster")
                if (unit.isBehemoth) keywords.add("Behemoth")
                if (unit.isWizard) keywords.add("Wizard")
                if (unit.isPriest) keywords.add("Priest")

                // Keywords always appear in the fixed order Hero, Monster, Behemoth, Wizard,
                // Priest.
                if (keywords.isNotEmpty()) {
                    parts.add("(${keywords.joinToString(", ")})")
                }

                // Add unit stats
                val stats = mutableListOf<String>()
                // Parse movement - extract numeric value from string like "6\""
                unit.movement.replace("\"", "").toIntOrNull()?.let {
                    stats.add("Move ${it}\"")
                }

                // Parse save - extract numeric value from string like "3+"
                unit.save.replace("+", "").toIntOrNull()?.let {
                    stats.add("$it+ Save")
                }

                unit.wounds.toIntOrNull()?.let {
                    stats.add("$it Wounds")
                }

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
                // Unlike the other openings, this one states no cost.
                parts.add("This kill team consists of a single $unitName operative")

                // Add unit stats
                val stats = mutableListOf<String>()
                // Movement is parsed as it stands with no suffix stripped, so any value carrying a
                // unit symbol fails here and is left out.
                unit.movement.toIntOrNull()?.let {
                    stats.add("Move ${it}●")
                }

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

        val summary = mutableListOf<String>()

        // Opening paragraph: Force composition overview
        val basicInfo = generateBasicInfo(force)
        if (basicInfo.isNotEmpty()) {
            summary.add(basicInfo)
        }

        // Analyze game-specific force structure
        val gameSpecificAnalysis = when (force.gameSystem) {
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
                val hasWarcry = allUnits.any { it is com.selvivia.forcesmodels.warcry.WCUnit }
                val hasAoS4e = allUnits.any { it is com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit }
                val hasKT3e = allUnits.any { it is KT3eUnit }

                when {
                    // When no system matches, unit types decide the analysis in the order Warcry,
                    // then Age of Sigmar 4e, then Kill Team 3e. One Warcry unit in a mixed list is
                    // enough to select Warcry analysis.
                    hasWarcry -> analyzeWarcry(force)
                    hasAoS4e -> analyzeAgeOfSigmar4e(force)
                    hasKT3e -> analyzeKillTeam3e(force)
                    else -> "" // Unknown game system - don't generate analysis
                }
            }
        }
        if (gameSpecificAnalysis.isNotEmpty()) {
            summary.add(gameSpecificAnalysis)
        }

        // Analyze unit composition by category
        if (allUnits.size >= 3) {
            val compositionAnalysis = analyzeComposition(force)
            if (compositionAnalysis.isNotEmpty()) {
                summary.add(compositionAnalysis)
            }
        }

        // Weapon profile analysis (if substantial force)
        if (allUnits.size >= 2) {
            val weaponAnalysis = when (force.gameSystem) {
                com.selvivia.forcesmodels.GameSystem.warhammer40k10thEdition -> analyzeWarhammer40KWeapons(force)
                com.selvivia.forcesmodels.GameSystem.warhammerTheHorusHeresy3rdEdition -> analyzeHorusHeresy3eWeapons(force)
                com.selvivia.forcesmodels.GameSystem.warcry -> analyzeWarcryWeapons(force)
                com.selvivia.forcesmodels.GameSystem.warhammerAgeOfSigmar4thEdition -> analyzeAgeOfSigmar4eWeapons(force)
                com.selvivia.forcesmodels.GameSystem.killTeam3rdEdition -> analyzeKillTeam3eWeapons(force)
                else -> analyzeWeapons(force)
            }
            if (weaponAnalysis.isNotEmpty()) {
                summary.add(weaponAnalysis)
            }
        }

        // Special rules and keywords analysis
        val specialRulesAnalysis = analyzeSpecialRules(force)
        if (specialRulesAnalysis.isNotEmpty()) {
            summary.add(specialRulesAnalysis)
        }

        // Tactical assessment (for larger forces)
        if (allUnits.size >= 5) {
            val playstyleAnalysis = analyzePlaystyle(force)
            if (playstyleAnalysis.isNotEmpty()) {
                summary.add(playstyleAnalysis)
            }
        }

        return if (summary.isNotEmpty()) {
            // Sections keep the order they were added in and run together as one paragraph.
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
        val totalUnits = force.subdivisions.flatMap { it.units }.size
        val allUnits = force.subdivisions.flatMap { it.units }
        val totalModels = allUnits.sumOf { countModels(it) }
        val primaryCost = force.getPrimaryCost()
        val primaryCostName = force.gameSystem.primaryCostName()

        val detachmentCount = force.subdivisions.size
        // Null catalogue names are dropped and duplicates are merged. Several subdivisions from
        // one catalogue therefore read as that single faction.
        val uniqueCategories = force.subdivisions
            .mapNotNull { it.force.catalogueName }
            .distinct()

        // Each non-empty prefix ends with a space so it sits directly before "force".
        val alliedDescription = when {
            uniqueCategories.isEmpty() -> ""
            uniqueCategories.size == 1 -> "${uniqueCategories.first()} "
            uniqueCategories.size == 2 -> "allied ${uniqueCategories[0]} and ${uniqueCategories[1]} "
            else -> "multi-faction "
        }

        val detachmentDescription = when (detachmentCount) {
            0 -> ""
            1 -> " in a single detachment"
            else -> " organized into $detachmentCount detachments"
        }

        // "unit" is pluralised for every count except 1. For example, with catalogues A and B, 2
        // subdivisions and 7 units: "This 1000 <cost name> allied A and B force contains 7 units
        // organized into 2 detachments."
        return "This $primaryCost $primaryCostName ${alliedDescription}force contains $totalUnits unit${if (totalUnits != 1) "s" else ""}$detachmentDescription."
    }

}
