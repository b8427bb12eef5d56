package com.selvivia.forcesmodels.warhammer40k

import com.selvivia.bsparse.vo.CategoryVO

/**
 * Filters BattleScribe [CategoryVO]s down to the keywords worth surfacing to a player.
 *
 * * [HIDDEN_CATEGORY_ENTRY_IDS] is a blocklist of category entry ids that are never
 *   surfaced as keywords.
 *
 * * [isWeaponClassification] covers category names that end in `weapon` or
 *   `modifier`, which are dropped when walking inherited categories.
 */
object W40kKeywordFilter {

    /**
     * BattleScribe category entry IDs that should not be surfaced as keywords.
     */
    private val HIDDEN_CATEGORY_ENTRY_IDS: Set<String> = setOf(
        "7d80-2de5-816e-9d2b", "e106-0758-7137-2432", "e993-e086-6de1-12af", "6337-b83b-0d1e-5770",
        "e2bc-fc0c-1099-3e75", "c13c-1717-f8a8-a8df", "4986-bf86-beb4-13ac", "982b-de77-dd2d-d9bd",
        "84c4-6d1e-e724-bd6e", "1556-9b56-fba6-4370", "ccdd-3987-11ed-90cd", "a5ab-185a-4855-0cb8",
        "1db0-c6b5-19db-8d0c", "4546-4a0c-b3be-e84c", "eeda-8544-a2f3-3fab", "751c-b78a-45fa-cc5f",
        "7dcd-7f61-69a7-0294", "75fe-c657-43c6-7c09", "064a-0470-60eb-e3ef", "e554-d095-bb9d-c930",
        "9032-f917-9bc5-fd47", "7318-1560-cbf-6cab", "2308-7f1a-2beb-1e16", "3ae2-9c47-224b-8dd0",
        "3676-165c-4a2e-8194", "8e3c-5782-5118-b4b8", "303b-4e68-2760-909f", "8aa7-4f0e-f4ab-83a3",
        "a83e-ba41-7d03-5b2d", "6627-b134-a52f-c3db",
        "ac7d-42cc-342b-c911", "4462-be90-ddf7-c404", "c536-60f4-afed-45ff", "cc28-28aa-37ad-c23c",
        "71d8-c345-059b-e793", "176e-3014-9548-d326", "aa7e-4b31-713a-6732", "8ab0-50bc-55c3-f67e",
        "309e-86d7-e391-e5b9", "3c26-0f82-df3d-f53d", "bb39-1180-801e-0655", "e811-5ddb-e54f-52da",
        "06f3-c7f0-3763-211c", "5085-b471-39f3-1aa1",
        "49d5-cc63-72d1-7bcb",
        "d074-7a54-bf4f-768c",
        "1eb4-fcfc-7e90-1ea0",
        "0edb-4bb2-e62f-710b",
        "6345-bfcd-66e1-76f3",
        "dc9f-a416-58db-fe5a",
        "f06c-dfec-c720-57f1",
        "ecbb-2557-ffeb-7a49",
        "1c08-e7e4-55b9-8e30",
        "0241-18a2-8ea4-2341",
        "72a2-ff76-451c-9d12",
        "9b96-72d9-2828-f182",
        "0cb1-1b4e-c8f7-101a",
        "784e-8685-51f5-cac4",
        "c366-a7c4-45e2-5b6e",
        "4814-7b6d-aea6-4228",
        "630e-f998-7bab-7116",
        "6e38-21cc-73fd-70d4",
        "41b7-324d-21d3-af5e"
    )

    /** Entry id used for uncategorised entries; never surfaced as a keyword. */
    private const val UNCATEGORISED_ENTRY_ID = "(No Category)"

    /** Returns true for entry ids in the hidden category blocklist. */
    internal fun isKnownHiddenCategory(entryId: String): Boolean = entryId in HIDDEN_CATEGORY_ENTRY_IDS

    /** Append `categories` entries that should appear in a model's ability keyword list. */
    fun appendOwnKeywords(
        categories: List<CategoryVO>?,
        into: MutableList<String>
    ) = append(categories, into, dropWeaponShapes = false)

    /**
     * Same as [appendOwnKeywords], but also drops weapon classifications
     * (names ending in `weapon` or `modifier`).
     */
    fun appendInheritedKeywords(
        categories: List<CategoryVO>?,
        into: MutableList<String>
    ) = append(categories, into, dropWeaponShapes = true)

    private fun append(
        categories: List<CategoryVO>?,
        into: MutableList<String>,
        dropWeaponShapes: Boolean
    ) {
        // A null list appends nothing. Kept names stay in first-seen order after anything already
        // in `into`.
        categories?.forEach { category ->
            val name = category.name
            // A blank name is skipped before any id check, so it is never added whatever its entry
            // id.
            if (name.isBlank()) return@forEach

            // The id blocklist applies on both paths, whether or not weapon shapes are dropped.
            if (category.entryId in HIDDEN_CATEGORY_ENTRY_IDS) return@forEach
            if (category.entryId == UNCATEGORISED_ENTRY_ID) return@forEach
            // Only the inherited path drops weapon classifications, so a model's own categories
            // keep them.
            if (dropWeaponShapes && isWeaponClassification(name)) return@forEach

            // Duplicates are found by exact, case-sensitive name. Two categories with different
            // ids but the same name add one entry. A name added by an earlier call on the same
            // list is also skipped.
            if (!into.contains(name)) {
                into.add(name)
            }
        }
    }

    /**
     * The suffix needs a leading space: "Heavy Weapon" matches, but a bare "Weapon" or "Modifier"
     * does not.
     */
    private fun isWeaponClassification(name: String): Boolean {
        // Trimming and lowercasing let " Heavy WEAPON " match, though the untrimmed name is what
        // gets added.
        val normalized = name.trim().lowercase()
        return normalized.endsWith(" weapon") || normalized.endsWith(" modifier")
    }
}
