package com.selvivia.forcescore.helpers

import com.selvivia.forcescore.models.KeywordDetectedSnippet

/**
 * Resolves color and image resource information from a list of [KeywordDetectedSnippet] entries.
 *
 * Snippets can be matched against keywords in two ways:
 * 1. **Exact match** – the snippet's primary [KeywordDetectedSnippet.keyword] or one of
 *    its additional [KeywordDetectedSnippet.keywords] matches the lookup string exactly
 *    (case-insensitive).
 * 2. **Partial match** – the lookup string is contained within the snippet keyword or vice-versa
 *    (case-insensitive).  Exact matches always take priority over partial ones.
 */
class SnippetColorResolver(private val snippets: List<KeywordDetectedSnippet>) {

    // ------------------------------------------------------------------ //
    //  Public API
    // ------------------------------------------------------------------ //

    /**
     * Returns the background color for the given keyword, or `null` when no snippet matches.
     */
    fun resolveBackgroundColor(keyword: String?): String? =
        resolveSnippet(keyword)?.backgroundColor

    /**
     * Returns the foreground (text) color for the given keyword, or `null` when no snippet
     * matches.
     */
    fun resolveForegroundColor(keyword: String?): String? =
        resolveSnippet(keyword)?.foregroundColor

    /**
     * Returns both the background and foreground color for the given keyword as a pair, or
     * `null` when no snippet matches.
     */
    fun resolveColors(keyword: String?): Pair<String, String>? =
        resolveSnippet(keyword)?.let { Pair(it.backgroundColor, it.foregroundColor) }

    /**
     * Returns the image resource name for the given keyword, or `null` when no snippet matches
     * or the matched snippet has no image resource.
     */
    fun resolveImageResourceName(keyword: String?): String? =
        resolveSnippet(keyword) { it.imageResourceName != null }?.imageResourceName

    /**
     * Returns `true` if any snippet matches the given keyword.
     */
    fun hasColorFor(keyword: String?): Boolean = resolveSnippet(keyword) != null

    // ------------------------------------------------------------------ //
    //  Internal helpers
    // ------------------------------------------------------------------ //

    /**
     * Core resolution logic:
     *  1. Normalises [keyword] (XML entities decoded, lowercased, trimmed).
     *  2. Iterates all snippets with exact keyword/keywords matches first.
     *  3. Falls back to partial (contains) matches.
     *  4. Returns `null` when no snippet qualifies.
     *
     * @param extraFilter An optional predicate restricting which snippets are considered.
     *   Pass `{ it.imageResourceName != null }` to restrict matches to image snippets.
     */
    private fun resolveSnippet(
        keyword: String?,
        extraFilter: (KeywordDetectedSnippet) -> Boolean = { true }
    ): KeywordDetectedSnippet? {
        // Blank input must stop here. Otherwise an empty lookup would be contained in every
        // snippet keyword and match the first snippet.
        if (keyword.isNullOrBlank()) return null

        // Entities are decoded before lowercasing and trimming, so "&lt;Fly&gt; " becomes "<fly>".
        // The decode is a single pass, and "&amp;lt;" yields "&lt;".
        val normalized = decodeXmlEntities(keyword).lowercase().trim()

        // The filter applies before both passes. An image lookup can therefore return a different
        // snippet than a colour lookup for the same keyword.
        val candidates = snippets.filter(extraFilter)

        // Pass 1 – exact match on keyword or keywords list.
        candidates.firstOrNull { it.matchesExactly(normalized) }?.let { return it }

        // Pass 2 – partial (contains) match.
        return candidates.firstOrNull { it.matchesPartially(normalized) }
    }

    /**
     * Converts the five predefined XML entities back to their literal characters.
     * These are the entities that XML requires escaping: <, >, &, ', ".
     */
    private fun decodeXmlEntities(s: String): String = s
        .replace("&apos;", "'")
        .replace("&quot;", "\"")
        .replace("&lt;",   "<")
        .replace("&gt;",   ">")
        .replace("&amp;",  "&")   // must come last so we don't double-decode

    /** Returns `true` if [this] snippet's keyword or one of its keywords equals [normalized] (already lowercased). */
    private fun KeywordDetectedSnippet.matchesExactly(normalized: String): Boolean =
        keyword.lowercase() == normalized ||
        keywords?.any { it.lowercase() == normalized } == true

    /** Returns `true` if [normalized] is contained in the snippet's keyword or one of its keywords, or vice-versa (already lowercased). */
    private fun KeywordDetectedSnippet.matchesPartially(normalized: String): Boolean {
        // Snippet keywords are only lowercased, not trimmed or entity-decoded.
        val kw = keyword.lowercase()
        // Containment is checked both ways. Lookup "fly" matches snippet "flying", and "flying
        // high" matches "fly". List order picks among several partial matches.
        if (kw.contains(normalized) || normalized.contains(kw)) return true
        // A null keywords list counts as no match.
        return keywords?.any { k ->
            val lower = k.lowercase()
            lower.contains(normalized) || normalized.contains(lower)
        } == true
    }
}
