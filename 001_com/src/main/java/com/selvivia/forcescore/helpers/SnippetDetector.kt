/*
 * Matches a force's keywords and subdivision types against the snippet list given at construction,
 * and tallies keywords, battlefield roles and unit names across the force. Each public walk starts
 * at force.subdivisions and recurses through a local processSubdivision, so units at any nesting
 * depth are reached. detectSnippets gathers uppercased keywords and types into a set, then hands
 * each one to snippet, which normalizes the text and returns the first matching entry. topKeywords
 * and topTypes rank the maps built by getKeywordCounts and getTypeCounts.
 */
package com.selvivia.forcescore.helpers

import com.selvivia.forcescore.models.KeywordDetectedSnippet
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.SubdivisionInterface

class SnippetDetector(
    snippets: List<KeywordDetectedSnippet>,
) {
    private val keywordDetectedSnippets = snippets

    fun detectSnippets(force: ForceInterface): List<KeywordDetectedSnippet> {
        // Uppercasing before adding to a set means "Tau" and "TAU" are tested only once.
        val alreadyTested = mutableSetOf<String>()
        val keywordCounts = mutableMapOf<String, Int>()
        val typeCounts = mutableMapOf<String, Int>()

        fun processSubdivision(subdivision: SubdivisionInterface) {
            subdivision.units.forEach { unit: GenericUnit ->
                unit.battlefieldRoles().forEach { type ->
                    val count = typeCounts[type] ?: 0
                    typeCounts[type] = count + 1
                }

                // The subdivision type is added only from inside the unit loop, so a subdivision
                // with no units contributes no type.
                val catalogueKeywordUppercase = subdivision.type.uppercase()

                alreadyTested.add(catalogueKeywordUppercase)

                unit.keywords.forEach { keyword ->
                    val keywordUppercase = keyword.uppercase()

                    alreadyTested.add(keywordUppercase)

                    val count = keywordCounts[keyword] ?: 0

                    keywordCounts[keyword] = count + 1
                }
            }

            subdivision.subdivisions.forEach { subdivision ->
                processSubdivision(subdivision)
            }
        }

        force.subdivisions.forEach { subdivision ->
            processSubdivision(subdivision)
        }

        // A set keeps a snippet once even when several keywords match it; the list keeps the
        // insertion order of alreadyTested.
        val detectedSnippets = mutableSetOf<KeywordDetectedSnippet>()

        alreadyTested.forEach { keyword ->
            snippet(keyword)?.let { detectedSnippets.add(it) }
        }

        return detectedSnippets.toList()
    }

    fun snippet(keyword: String): KeywordDetectedSnippet? {
        // Decode XML entities and normalize underscores and case
        val snippetKeyword = keyword
            .replace("&apos;", "'")
            .replace("&quot;", "\"")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("_", " ")
            .lowercase()

        // Keywords may be written without the apostrophe in "t'au"
        val alternateVersion = snippetKeyword.replace("tau ", "t'au ")

        // The first match wins, so the order of the constructor list decides priority when several
        // snippets could match.
        return keywordDetectedSnippets.firstOrNull {
            val keywords = it.keywords

            // A snippet with an explicit keyword list needs an exact match, either as normalized
            // or in its apostrophe form: "TAU EMPIRE" becomes "tau empire" and is also tried as
            // "t'au empire".
            if(keywords != null) {
                return@firstOrNull keywords.contains(snippetKeyword) || keywords.contains(alternateVersion)
            }

            val theKeyword = it.keyword.lowercase()

            // Without a list, a substring test is used, so the snippet keyword "astartes" matches
            // "adeptus astartes".
            snippetKeyword.contains(theKeyword)
        }
    }

    /**
     * Keys keep their original case here, so "Infantry" and "INFANTRY" are counted separately.
     */
    fun getKeywordCounts(force: ForceInterface): Map<String, Int> {
        val keywordCounts = mutableMapOf<String, Int>()

        fun processSubdivision(subdivision: SubdivisionInterface) {
            subdivision.units.forEach { unit ->
                unit.keywords.forEach { keyword ->
                    val count = keywordCounts[keyword] ?: 0

                    keywordCounts[keyword] = count + 1
                }
            }

            subdivision.subdivisions.forEach { subdivision ->
                processSubdivision(subdivision)
            }
        }

        force.subdivisions.forEach { subdivision ->
            processSubdivision(subdivision)
        }

        return keywordCounts
    }

    /**
     * A unit with two roles adds one to each role's count.
     */
    fun getTypeCounts(force: ForceInterface): Map<String, Int> {
        val typeCounts = mutableMapOf<String, Int>()

        fun processSubdivision(subdivision: SubdivisionInterface) {
            subdivision.units.forEach { unit ->
                unit.battlefieldRoles().forEach { type ->
                    val count = typeCounts[type] ?: 0
                    typeCounts[type] = count + 1
                }
            }

            subdivision.subdivisions.forEach { subdivision ->
                processSubdivision(subdivision)
            }
        }

        force.subdivisions.forEach { subdivision ->
            processSubdivision(subdivision)
        }

        return typeCounts
    }

    fun getUnitComposition(force: ForceInterface): Map<String, Int> {
        val unitCounts = mutableMapOf<String, Int>()

        fun processSubdivision(subdivision: SubdivisionInterface) {
            // Units are grouped by name, so two squads named alike count as 2 under one key.
            subdivision.units.forEach { unit ->
                unitCounts[unit.name] = (unitCounts[unit.name] ?: 0) + 1
            }

            subdivision.subdivisions.forEach { subdivision ->
                processSubdivision(subdivision)
            }
        }

        force.subdivisions.forEach { subdivision ->
            processSubdivision(subdivision)
        }

        return unitCounts
    }

    /**
     * Filtering comes before take, so up to limit non-"Faction:" entries are returned even when
     * faction keywords rank highest; the stable sort leaves ties in map order.
     */
    fun topKeywords(keywordCounts: Map<String, Int>, limit: Int = 7): List<Pair<String, Int>> {
        return keywordCounts
            .toList()
            .sortedByDescending { (_, value) -> value }
            .filter { !it.first.contains("Faction:") }
            .take(limit)
    }

    fun topTypes(typeCounts: Map<String, Int>, limit: Int = 7): List<Pair<String, Int>> {
        return typeCounts
            .toList()
            .sortedByDescending { (_, value) -> value }
            .take(limit)
    }
}
