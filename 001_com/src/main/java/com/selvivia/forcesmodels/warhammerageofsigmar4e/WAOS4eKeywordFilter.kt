package com.selvivia.forcesmodels.warhammerageofsigmar4e

import com.selvivia.bsparse.vo.CategoryVO

/**
 * Decides which categories count as keywords, judged by category entryId.
 */
object WAOS4eKeywordFilter {
    /**
     * Category entryIds that are not real keywords.
     */
    private val NON_KEYWORD_CATEGORY_ENTRY_IDS = setOf(
        "d1f3-921c-b403-1106",
        "db3a-7199-c92e-f3cf",
        "8f4b-1fa6-3128-8405",
        "9c77-5e0b-a20f-d885",
        "abcb-73d0-2b6c-4f17",
        "c461-2ebb-5bbc-81a2",
        "8fa2-f5fc-18d9-e5d0",
        "707c-1c04-9af6-2307",
        "4acc-87fa-ee52-4e51",
        "8a66-3406-fbbb-f1c3",
        "2bd4-df17-b653-3e33",
        "23cf-37c8-a8bb-b74d",
        "ec51-ed89-527e-5d27",
        "7de5-d5c3-8102-e8e5",
        "dac6-0751-367f-5cab",
        "403a-f730-3872-6dbc",
        "991f-37eb-cf5b-904b",
        "4355-9c27-8a0e-af20",
        "9356-07fd-f4a3-d3c0",
        "e30f-e13d-20f5-f1ed",
        "675d-83f6-75c7-fddc",
        "6b25-8d15-0de0-4c09",
        "7049-c551-d2d2-4c37",
        "f84e-84c1-62ea-11c2",
        "b99a-9984-0430-d078",
        "aa54-3927-5200-c737",
        "7764-3434-db94-6ce5",
        "b666-bbe0-fcf5-7de1",
        "836d-96c5-f628-0692",
        "e5fb-0063-4e6f-e20c",
        "ce69-658f-fa6e-d047",
        "ac65-b53f-04b2-5ac7",
        "5e5f-5124-999b-aa4d",
        "33b4-c29b-45c8-7bf4",
        "dd00-d0ba-418f-2053",
        "ea04-345e-bd3b-607c",
    )

    /**
     * Placeholder entryId of the catch-all category; never treated as a keyword.
     */
    private const val UNCATEGORISED_ENTRY_ID = "(No Category)"

    /**
     * Checks only the id set; unlike appendKeyword, it does not treat the uncategorised
     * placeholder as a non-keyword.
     */
    internal fun isNonKeywordCategory(entryId: String): Boolean =
        NON_KEYWORD_CATEGORY_ENTRY_IDS.contains(entryId)

    /**
     * Adds `category.name` to [into] unless the name is blank, the entryId is a
     * known non-keyword category or [UNCATEGORISED_ENTRY_ID], or the name is
     * already present.
     */
    fun appendKeyword(category: CategoryVO, into: MutableList<String>) {
        val name = category.name
        if (name.isBlank()) return
        // Filtering is by entryId, so a category is excluded whatever its display name is.
        if (NON_KEYWORD_CATEGORY_ENTRY_IDS.contains(category.entryId)) return
        if (category.entryId == UNCATEGORISED_ENTRY_ID) return
        // The duplicate test is an exact, case-sensitive name match, so the first occurrence keeps
        // its place in the list.
        if (into.contains(name)) return
        into += name
    }
}
