package com.selvivia.forcescore.compose.components

import com.selvivia.forcesmodels.helpers.MarkdownEmphasis

/** Markdown link scheme used for inline Force entity references. */
const val FORCES_ENTITY_SCHEME: String = "forces-entity"

/** Markdown link scheme used for keyword-ability references. */
const val FORCES_KEYWORD_SCHEME: String = "forces-keyword"

// Pattern: ^^ <optional stars> name <optional stars> ^^
// Captures: group(1) = entity name
// Handles ^^**Name**^^, ^^Name^^, ^^***Name***^^
private val forcesEntityRegex = Regex("""(?:\*{1,3})?\^\^(?:\*{1,3})?([^^*]+?)(?:\*{1,3})?\^\^(?:\*{1,3})?""")

// Pattern: [KEYWORD] without a link URL following
// Captures: group(1) = keyword text
// Matches: [LETHAL HITS], [SUSTAINED HITS +1], [DEVASTATING WOUNDS]
// Does NOT match: [LETHAL HITS](forces-keyword://...), regular markdown links, inline images (![alt](url))
// Requires at least 2 chars; single letters like [B] are not matched.
private val bracketKeywordRegex = Regex("""\[([A-Z][A-Z0-9 +\-()]*[A-Z0-9+)])\](?!\()""")

/**
 * Percent-encodes spaces and parentheses in a URI component so commonmark doesn't
 * misparse a URL containing spaces as plain text instead of a link destination.
 */
private fun encodeForUri(raw: String): String =
	raw.replace(" ", "%20").replace("(", "%28").replace(")", "%29")

/**
 * Undoes only the three encodings made by encodeForUri. Any other percent sequence is returned
 * untouched, and a name that already held a literal "%20" also comes back as a space.
 */
private fun decodeFromUri(encoded: String): String =
	encoded.replace("%20", " ").replace("%28", "(").replace("%29", ")")

/** Strips bold/italic/entity emphasis markers ( ***, **, ^^ ) from plain text for contexts without inline formatting. */
fun stripForcesEmphasis(text: String): String =
	text.replace("***", "").replace("**", "").replace("^^", "")

/**
 * Pre-processes a Markdown string containing Force notation into standard Markdown links.
 *
 * [isKeywordResolvable] — Predicate telling whether a bare bracketed keyword can be resolved.
 * When it returns true a forces-keyword:// link is emitted.
 * When it returns false the bracket is wrapped in a code span to prevent it from being
 * re-tokenised as a CommonMark shortcut reference link.
 */
fun preprocessForcesMarkdown(markdown: String, isKeywordResolvable: (String) -> Boolean = { false }): String {
	// 1. Keyword-ability references: [KEYWORD] not already followed by a link URL
	//    Encode spaces as %20 so commonmark parses the URL as an atomic token instead of
	//    treating a space-containing URL as plain text following a [text] match.
	//    If the keyword cannot be resolved, wrap the whole bracket token in a
	//    backtick code span so commonmark does not treat it as a
	//    CommonMark shortcut reference link.
	//    Inline images (![alt](url)) are excluded via the (?!\() negative look-ahead in
	//    bracketKeywordRegex.
	val withBracketTags = bracketKeywordRegex.replace(markdown) { match ->
		val inner = match.groupValues[1]
		if (isKeywordResolvable(inner)) "[\\[${inner}\\]](${FORCES_KEYWORD_SCHEME}://${encodeForUri(inner)})"
		else "`[${inner}]`"
	}

	// 2. Force entity references: ^^**Name**^^ or ^^Name^^
	// Applied after step 1 so the entity URLs contain no bare [...] patterns that step 1
	// would accidentally re-process.
	val withEntities = forcesEntityRegex.replace(withBracketTags) { match ->
		val raw = match.groupValues[1].trim()
		val displayed = raw.uppercase()
		"[$displayed](${FORCES_ENTITY_SCHEME}://${encodeForUri(raw)})"
	}

	// 3. Normalize the remaining bold/italic emphasis spans.
	return MarkdownEmphasis.normalizeSpans(withEntities)
}

/** Returns the decoded entity name if [uri] uses the forces-entity scheme, else null. */
fun parseForcesEntityUri(uri: String): String? {
	val scheme = "$FORCES_ENTITY_SCHEME://"
	// The scheme check is case-sensitive and needs the "://" separator; anything else returns
	// null.
	if (!uri.startsWith(scheme)) return null
	return decodeFromUri(uri.removePrefix(scheme))
}

/** Returns the decoded keyword name if [uri] uses the forces-keyword scheme, else null. */
fun parseForcesKeywordUri(uri: String): String? {
	val scheme = "$FORCES_KEYWORD_SCHEME://"
	if (!uri.startsWith(scheme)) return null
	return decodeFromUri(uri.removePrefix(scheme))
}
