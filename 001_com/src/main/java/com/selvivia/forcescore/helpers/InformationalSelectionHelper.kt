package com.selvivia.forcescore.helpers

import com.selvivia.bsparse.vo.SelectionVO

/**
 * Helper to identify meta/informational selections that have no gameplay impact.
 */
object InformationalSelectionHelper {

    /**
     * Determines if a selection is informational/meta (not a playable unit or equipment).
     *
     * Only "upgrade" selections without unit profiles qualify. Look for:
     * - Names containing informational patterns such as READ ME, IMPORTANT, NOTE, INFO, with no children
     * - OR: Rules with content and no children
     * - OR: A primary meta category like "Open Beta" and no children
     * - OR: No cost + no profiles + no children + no categories
     */
    fun isInformationalSelection(selection: SelectionVO): Boolean {
        // Only upgrade selections can be informational
        if (selection.type != "upgrade") return false

        // If it has unit profiles, it's NOT informational (it's a real unit)
        val unitProfileTypes = listOf("Unit", "Model", "Crew", "Vehicle", "Monster", "Infantry", "Cavalry", "Character", "Hero")
        // Matching is by substring, ignoring case, so a type like "Unit Stats" counts. Null
        // profiles count as having none.
        val hasUnitProfile = selection.profiles?.any { profile ->
            unitProfileTypes.any { type -> profile.typeName.contains(type, ignoreCase = true) }
        } ?: false

        if (hasUnitProfile) return false

        // Check for informational name patterns
        val informationalNamePatterns = listOf(
            "READ ME", "README", "IMPORTANT", "NOTICE", "INFO", "NOTE",
            "GETTING STARTED", "HOW TO", "DON'T SUBMIT", "DON\\'T SUBMIT",
            "BUGS FOR", "OPEN BETA", "YOU WILL ALSO NEED"
        )

        // Only the name is uppercased, so patterns must stay uppercase. Substring matching lets
        // "NOTE" match "NOTES" and "INFO" match "INFORMATION".
        val hasInformationalName = informationalNamePatterns.any { pattern ->
            selection.name.uppercase().contains(pattern)
        }

        // If it has an informational name AND no children, it's definitely informational
        if (hasInformationalName && selection.selections.isNullOrEmpty()) {
            return true
        }

        // Check if it's in a meta category
        val metaCategoryGroups = listOf("Configuration")
        // This runs after the name check, so an informational name with no children is still
        // accepted even if it sits in a primary Configuration category.
        val hasMetaCategory = selection.categories?.any { cat ->
            metaCategoryGroups.any { metaName ->
                cat.name.contains(metaName, ignoreCase = true) && cat.primary == "true"
            }
        } ?: false

        // Selections in a primary Configuration category are never informational
        if (hasMetaCategory) return false

        // If it has rules with descriptions and no children, it's informational
        val hasRulesWithDescriptions = selection.rules?.any { !it.description.isNullOrBlank() } ?: false

        // Rules whose descriptions are null or blank are ignored.
        if (hasRulesWithDescriptions && selection.selections.isNullOrEmpty()) {
            return true
        }

        // Check if it's in a meta category like "Open Beta" or "Army Configuration"
        val metaCategoryPatterns = listOf("Open Beta", "Configuration", "Release", "Army Configuration")
        val hasPrimaryMetaCategory = selection.categories?.any { cat ->
            metaCategoryPatterns.any { metaName ->
                cat.name.contains(metaName, ignoreCase = true) && cat.primary == "true"
            }
        } ?: false

        // If it's a primary meta category and has no children, it's informational
        if (hasPrimaryMetaCategory && selection.selections.isNullOrEmpty()) {
            return true
        }

        // Less strict: Just check if it's an upgrade with no cost, no profiles, no categories, and no sub-selections
        val hasZeroOrNoCost = selection.costs?.all {
            it.value.toDoubleOrNull() == 0.0 || it.value == "0"
        } ?: true

        // Non-unit profiles, such as an ability profile, still make the selection
        // non-informational here.
        val hasNoProfiles = selection.profiles.isNullOrEmpty()
        val hasNoChildren = selection.selections.isNullOrEmpty()
        val hasNoCategories = selection.categories.isNullOrEmpty()

        return hasZeroOrNoCost && hasNoProfiles && hasNoChildren && hasNoCategories
    }

    /**
     * Extracts the informational content from a selection for display.
     * Returns a list of rule name/description pairs, or the selection name if no rules have descriptions.
     */
    fun getInformationalContent(selection: SelectionVO): List<Pair<String, String>> {
        val rulesContent = selection.rules?.filter { !it.description.isNullOrBlank() }?.map {
            // The filter already drops null descriptions, so the fallback only satisfies the type.
            it.name to (it.description ?: "")
        } ?: emptyList()

        // If no rules, return the selection name as the description with an empty header
        if (rulesContent.isEmpty()) {
            // When no rule has text, the empty header means the name is shown as the body.
            return listOf("" to selection.name)
        }

        return rulesContent
    }
}
