/*
 * Names a research catalogue option and filters options by a case-insensitive substring of either
 * name.
 */
package com.selvivia.forcescore.research

data class ResearchCatalogueOption(
    val name: String,
    val displayName: String,
    val unitCount: Int
) {
    companion object {
        fun matching(options: List<ResearchCatalogueOption>, query: String): List<ResearchCatalogueOption> {
            val q = query.trim()
            // An empty or whitespace-only query keeps every option in its original order.
            if (q.isEmpty()) return options
            return options.filter { option ->
                option.displayName.contains(q, ignoreCase = true) ||
                    option.name.contains(q, ignoreCase = true)
            }
        }
    }
}
