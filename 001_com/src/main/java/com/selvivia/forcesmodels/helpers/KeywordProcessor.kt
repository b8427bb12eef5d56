/*
 * Converts rules text into Markdown by turning game keywords into links, with a separate pipeline
 * chosen per GameSystem. The constructor decodes a JSON keyword table once into data, and
 * markdownString sends the text to an edition-specific method. Each method runs fixed steps in
 * order: uppercase caret-wrapped keywords, optionally link listed keywords through injectLink, for
 * the 10th and 11th edition paths rewrite bracketed weapon abilities, and finally link any
 * remaining all-caps tokens. The order matters because injectLink skips all-caps text and leaves
 * it to the last step, and the caret step produces the capitals that step finds. Every result then
 * passes through MarkdownEmphasis.normalizeSpans.
 */
package com.selvivia.forcesmodels.helpers

import com.selvivia.forcesmodels.GameSystem
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * After construction the only state is the decoded table and two compiled regexes, none of which
 * are reassigned, so one instance can serve repeated calls.
 */
class KeywordProcessor(jsonString: String) {

    @Serializable
    private data class Keyword(
        val keyword: String = "",
        val regex: String? = null,
        val replace: String = "",
        val info: String? = null
    )

    /**
     * Per-faction lists that w40K9thEditionMarkdownString applies one after another, in an order
     * different from the declaration order here; JSON keys must equal these property names.
     */
    @Serializable
    private data class W40K9thEditionKeywords(
        val universal: List<Keyword> = emptyList(),
        val genestealerCults: List<Keyword> = emptyList(),
        val spaceMarines: List<Keyword> = emptyList(),
        val chaosSpaceMarines: List<Keyword> = emptyList(),
        val astraMilitarum: List<Keyword> = emptyList(),
        val leaguesOfVotann: List<Keyword> = emptyList(),
        val chaosDaemons: List<Keyword> = emptyList(),
        val necron: List<Keyword> = emptyList(),
        val tau: List<Keyword> = emptyList()
    )

    @Serializable
    private data class W40K10thEditionKeywords(
        val universal: List<Keyword> = emptyList()
    )

    @Serializable
    private data class W40K11thEditionKeywords(
        val universal: List<Keyword> = emptyList()
    )

    @Serializable
    private data class KillTeamKeywords(
        val universal: List<Keyword> = emptyList()
    )

    @Serializable
    private data class AgeOfSigmarKeywords(
        val universal: List<Keyword> = emptyList(),
        val stormcastEternals: List<Keyword> = emptyList(),
        val orrukWarclans: List<Keyword> = emptyList(),
        val beastsOfChaos: List<Keyword> = emptyList(),
        val gloomspiteGitz: List<Keyword> = emptyList()
    )

    @Serializable
    private data class AgeOfSigmar4eKeywords(
        val universal: List<Keyword> = emptyList(),
        val stormcastEternals: List<Keyword> = emptyList(),
        val orrukWarclans: List<Keyword> = emptyList(),
        val beastsOfChaos: List<Keyword> = emptyList(),
        val gloomspiteGitz: List<Keyword> = emptyList()
    )

    @Serializable
    private data class WarcryKeywords(
        val universal: List<Keyword> = emptyList()
    )

    /**
     * Root of the JSON document. The defaults let a file that leaves out a whole game section
     * decode to empty lists, so the matching pipeline links nothing from the table.
     */
    @Serializable
    private data class KeywordsFile(
        val warhammer40K9thEdition: W40K9thEditionKeywords = W40K9thEditionKeywords(),
        val warhammer40K10thEdition: W40K10thEditionKeywords = W40K10thEditionKeywords(),
        val warhammer40K11thEdition: W40K11thEditionKeywords = W40K11thEditionKeywords(),
        val killTeam: KillTeamKeywords = KillTeamKeywords(),
        val ageOfSigmar: AgeOfSigmarKeywords = AgeOfSigmarKeywords(),
        val ageOfSigmar4thEdition: AgeOfSigmar4eKeywords = AgeOfSigmar4eKeywords(),
        val warcry: WarcryKeywords = WarcryKeywords()
    )

    /**
     * Decoding happens eagerly, so malformed JSON makes the constructor throw; ignoreUnknownKeys
     * lets extra sections or factions in the file be skipped instead of failing.
     */
    private val data: KeywordsFile = Json { ignoreUnknownKeys = true }.decodeFromString(jsonString)

    // Matches text wrapped in ^^carets^^, with one to three optional asterisks
    // outside or inside the carets, e.g. ^^TELEPORT^^, ^^**TELEPORT**^^, **^^TELEPORT^^**.
    // Content may not contain carets or asterisks, but spaces are allowed,
    // e.g. ^^Infiltrators X^^ -> INFILTRATORS X.
    private val caretKeywordsRegex = Regex("(?:\\*{1,3})?\\^\\^(?:\\*{1,3})?([^^\\*]+?)(?:\\*{1,3})?\\^\\^(?:\\*{1,3})?")

    // Matches runs of 3+ upper-case characters (letters, accented capitals, quotes, '|', '-', spaces,
    // and '<' / '>' at the ends) followed by optional emphasis and punctuation, whitespace or end of text.
    private val allCapsKeywordsRegex = ("([A-Z<'''][A-Z|\u00c2\u00d4\u00c9\u00c9''''\\- ]+[A-Z\u00c9''''>])(?=\\*{0,2}(?:[.,;:!?)\\]\"'\\s]|$))").toRegex()

    /**
     * In most pipelines, list-based linking needs both keywordHighlighting and isPro to be true,
     * while caret and all-caps processing always run.
     */
    fun markdownString(
        string: String,
        gameSystem: GameSystem,
        keywordHighlighting: Boolean = false,
        isPro: Boolean = false
    ): String {
        val base = when (gameSystem) {
            GameSystem.warhammerAgeOfSigmar -> wAOS3eMarkdownString(string, keywordHighlighting, isPro)
            // This is the only branch that receives no flags, so its keyword list is applied
            // regardless of keywordHighlighting or isPro.
            GameSystem.warhammerAgeOfSigmar4thEdition -> wAOS4eMarkdownString(string)
            GameSystem.warhammer40k9thEdition -> w40K9thEditionMarkdownString(string, keywordHighlighting, isPro)
            GameSystem.warhammer40k10thEdition -> w40K10thEditionMarkdownString(string, keywordHighlighting, isPro)
            GameSystem.warhammer40k11thEdition -> w40K11thEditionMarkdownString(string, keywordHighlighting, isPro)
            GameSystem.killTeam2ndEdition -> ktMarkdownString(string, keywordHighlighting, isPro)
            GameSystem.warcry -> wcMarkdownString(string, keywordHighlighting, isPro)
            else -> string
        }

        // Every branch, including else for GameSystem values with no pipeline, is passed through
        // normalizeSpans.
        return MarkdownEmphasis.normalizeSpans(base)
    }

    /**
     * Keeps the RFC 3986 unreserved characters and writes every other character as its UTF-8 bytes
     * in %XX form, e.g. "lethal hits" becomes "lethal%20hits", 'é' becomes "%C3%A9", and "anti-"
     * is unchanged.
     */
    private fun percentEncode(input: String): String {
        val unreserved = (('A'..'Z') + ('a'..'z') + ('0'..'9')).toSet() + listOf('-', '_', '.', '~')
        val sb = StringBuilder()
        for (c in input) {
            if (c in unreserved) {
                sb.append(c)
            } else {
                val bytes = c.toString().encodeToByteArray()
                bytes.forEach { b ->
                    val hex = (b.toInt() and 0xFF).toString(16).uppercase().padStart(2, '0')
                    sb.append('%')
                    sb.append(hex)
                }
            }
        }
        return sb.toString()
    }

    /**
     * The whole match, including the carets and asterisks, is replaced by the uppercased content,
     * e.g. "**^^Teleport^^**" becomes "TELEPORT", which injectLink then skips and
     * injectAllCapsKeywordLinks links.
     */
    private fun processCaretWrappedKeywords(input: String): String {
        return caretKeywordsRegex.replace(input) { m ->
            m.groupValues[1].uppercase()
        }
    }

    // True when the text contains at least one letter and no lower-case letters.
    private fun isAllCapsKeywordText(text: String): Boolean {
        // For example, "DEVISE STRATAGEM" gives true, "Deep Strike" gives false, and "3+" gives
        // false because it has no letter.
        return text.any { it.isLetter() } && text.none { it.isLowerCase() }
    }

    /**
     * Replaces every case-insensitive match of the keyword or custom regex in inString with a
     * Markdown link whose text is taken from the input, so the original casing is kept. Matches
     * that are entirely capitals are left as they are.
     */
    private fun injectLink(
        _link: String,
        forKeyword: String,
        regex: String? = null,
        info: String? = null,
        inString: String
    ): String {
        val encodedBody = if (info != null) percentEncode(info) else null
        val link = percentEncode(_link)

        // Patterns taken from the data are compiled on every call; a pattern that is not a valid
        // regex throws here.
        val pattern = if (regex != null) {
            Regex(regex, RegexOption.IGNORE_CASE)
        } else {
            // The escaped keyword is wrapped in a group so that group 1 holds the text exactly as
            // it appears in the input, e.g. keyword "deep strike" matching "Deep Strike" gives
            // "[Deep Strike](...)".
            Regex("(" + Regex.escape(forKeyword) + ")", RegexOption.IGNORE_CASE)
        }

        return pattern.replace(inString) { m ->
            // capturedText is group(1) if the regex has a capture, otherwise the whole match
            val capturedText = m.groupValues.getOrNull(1) ?: m.value

            // Skip linking all-caps keywords (e.g., DEVISE STRATAGEM)
            if (isAllCapsKeywordText(capturedText)) return@replace m.value

            if (info != null) {
                val title = percentEncode(capturedText)
                "[${capturedText}](forces://open/${link}?title=${title}&body=${encodedBody})"
            } else {
                "[${capturedText}]($_link)"
            }
        }
    }

    private fun injectLinkForInfoKeyword(infoKeyword: String, replacingWith: String, linkingKeyword: String, inString: String): String {
        val linkingKeyword = percentEncode(linkingKeyword)
        return inString.replace(infoKeyword, "\\[[" + replacingWith + "](forces://roster/info/" + linkingKeyword + ")\\]")
    }

    /**
     * Each keyword runs on the output of the previous one, so list order is the order in which
     * keywords are applied; an empty list returns the input unchanged.
     */
    private fun replaceKeywords(keywords: List<Keyword>, inString: String): String {
        var output = inString
        for (kw in keywords) {
            output = injectLink(kw.replace, kw.keyword, kw.regex, kw.info, output)
        }
        return output
    }

    // Links ALL-CAPS keyword tokens to urlScheme followed by the percent-encoded token.
    private fun injectAllCapsKeywordLinks(
        inString: String,
        urlScheme: String = "forces://roster/keyword/"
    ): String {
        // Tokens in this set are dropped before any link is built and stay as plain text.
        val excluded = setOf("NOTE")

        // Drop excluded tokens
        val matches = allCapsKeywordsRegex.findAll(inString).filter { m ->
            val token = m.groups[1]?.value ?: return@filter true
            token !in excluded
        }.toList()

        // With nothing to link, the input is returned as it is.
        if (matches.isEmpty()) return inString

        val sb = StringBuilder()
        var lastIndex = 0

        // findAll returns non-overlapping matches in ascending order, so lastIndex only moves
        // forward and each slice copied between matches is valid.
        for (match in matches) {
            val tokenGroup = match.groups[1] ?: continue
            val token = tokenGroup.value
            val start = tokenGroup.range.first
            val endExclusive = tokenGroup.range.last + 1

            // Append text before token
            sb.append(inString, lastIndex, start)

            val slug = percentEncode(token)

            // Append markdown link
            sb.append("[$token]($urlScheme$slug)")

            // The copy position moves past the token, so the next iteration copies only the text
            // between this token and the next one.
            lastIndex = endExclusive
        }

        // Append any remaining tail
        sb.append(inString, lastIndex, inString.length)
        return sb.toString()
    }


    // MARK: - AoS 4e
    private fun wAOS4eMarkdownString(string: String): String {
        // The table's list for this system is applied on every call, with no highlighting or pro
        // check.
        var output = processCaretWrappedKeywords(string)
        output = replaceKeywords(data.ageOfSigmar4thEdition.universal, output)
        output = injectAllCapsKeywordLinks(output)

        return output
    }

    // MARK: - AoS 3e
    private fun wAOS3eMarkdownString(string: String, keywordHighlighting: Boolean, isPro: Boolean): String {
        var output = processCaretWrappedKeywords(string)
        // Without both flags, only the caret and all-caps steps change the text.
        if (keywordHighlighting && isPro) {
            output = replaceKeywords(data.ageOfSigmar.universal, output)
            output = replaceKeywords(data.ageOfSigmar.stormcastEternals, output)
            output = replaceKeywords(data.ageOfSigmar.orrukWarclans, output)
            output = replaceKeywords(data.ageOfSigmar.beastsOfChaos, output)
            output = replaceKeywords(data.ageOfSigmar.gloomspiteGitz, output)
            // The fixed phrase links run after all the table lists, on text that may already
            // contain their links.
            output = wAOSOrrukWarclansLinks(output)
        }
        output = injectAllCapsKeywordLinks(output)
        return output
    }

    // MARK: - W40K 9e
    private fun w40K9thEditionMarkdownString(string: String, keywordHighlighting: Boolean, isPro: Boolean): String {
        var output = processCaretWrappedKeywords(string)
        if (keywordHighlighting && isPro) {
            output = replaceKeywords(data.warhammer40K9thEdition.universal, output)
            output = replaceKeywords(data.warhammer40K9thEdition.spaceMarines, output)
            output = replaceKeywords(data.warhammer40K9thEdition.chaosSpaceMarines, output)
            output = replaceKeywords(data.warhammer40K9thEdition.astraMilitarum, output)
            output = replaceKeywords(data.warhammer40K9thEdition.genestealerCults, output)
            output = replaceKeywords(data.warhammer40K9thEdition.leaguesOfVotann, output)
            output = replaceKeywords(data.warhammer40K9thEdition.chaosDaemons, output)
            output = replaceKeywords(data.warhammer40K9thEdition.necron, output)
            output = replaceKeywords(data.warhammer40K9thEdition.tau, output)
        }
        output = injectAllCapsKeywordLinks(output)
        return output
    }

    // MARK: - W40K 10e
    private fun w40K10thEditionMarkdownString(string: String, keywordHighlighting: Boolean, isPro: Boolean): String {
        var output = processCaretWrappedKeywords(string)
        if (keywordHighlighting && isPro) {
            output = replaceKeywords(data.warhammer40K10thEdition.universal, output)
        }
        // This step must come before the all-caps step: otherwise "[INDIRECT FIRE]" would first
        // become a keyword link and the literal search here would no longer find it.
        output = injectW40kWeaponInfoLinks(output)
        output = injectAllCapsKeywordLinks(output)
        return output
    }

    // MARK: - W40K 11e
    private fun w40K11thEditionMarkdownString(string: String, keywordHighlighting: Boolean, isPro: Boolean): String {
        var output = processCaretWrappedKeywords(string)
        if (keywordHighlighting && isPro) {
            output = replaceKeywords(data.warhammer40K11thEdition.universal, output)
        }
        // Same order as the 10th edition path, for the same reason.
        output = injectW40kWeaponInfoLinks(output)
        output = injectAllCapsKeywordLinks(output)
        return output
    }

    // 10e/11e weapon keywords
    private fun injectW40kWeaponInfoLinks(inString: String): String {
        var output = inString
        // Each search string must match exactly, brackets and capitals included; the replacement
        // text is mixed case, so the all-caps step does not link it again.
        output = injectLinkForInfoKeyword("[INDIRECT FIRE]", "Indirect Fire", "indirect fire", output)
        output = injectLinkForInfoKeyword("[LETHAL HITS]", "Lethal Hits", "lethal hits", output)
        output = injectLinkForInfoKeyword("[IGNORES COVER]", "Ignores Cover", "ignores cover", output)
        // Because matching is literal, each numbered variant needs its own line, and all three
        // point to the same info target.
        output = injectLinkForInfoKeyword("[SUSTAINED HITS 1]", "Sustained Hits 1", "sustained hits", output)
        output = injectLinkForInfoKeyword("[SUSTAINED HITS 2]", "Sustained Hits 2", "sustained hits", output)
        output = injectLinkForInfoKeyword("[SUSTAINED HITS 3]", "Sustained Hits 3", "sustained hits", output)
        output = injectLinkForInfoKeyword("[EXTRA ATTACKS]", "Extra Attacks", "extra attacks", output)
        output = injectLinkForInfoKeyword("[DEVASTATING WOUNDS]", "Devastating Wounds", "devastating wounds", output)
        // All anti- variants share the target "anti-", which percent-encoding leaves unchanged;
        // only the exact thresholds listed here are rewritten.
        output = injectLinkForInfoKeyword("[ANTI-INFANTRY 3+]", "Anti-Infantry 3+", "anti-", output)
        output = injectLinkForInfoKeyword("[ANTI-MONSTER 3+]", "Anti-Monster 3+", "anti-", output)
        output = injectLinkForInfoKeyword("[ANTI-MONSTER 4+]", "Anti-Monster 4+", "anti-", output)
        output = injectLinkForInfoKeyword("[ANTI-VEHICLE 3+]", "Anti-Vehicle 3+", "anti-", output)
        output = injectLinkForInfoKeyword("[ANTI-VEHICLE 4+]", "Anti-Vehicle 4+", "anti-", output)
        output = injectLinkForInfoKeyword("[ANTI-KEYWORD X+]", "Anti-Keyword X+", "anti-", output)
        output = injectLinkForInfoKeyword("[HAZARDOUS]", "Hazardous", "hazardous", output)
        output = injectLinkForInfoKeyword("[PISTOL]", "Pistol", "pistol", output)
        output = injectLinkForInfoKeyword("[ASSAULT]", "Assault", "assault", output)
        output = injectLinkForInfoKeyword("[RAPID FIRE]", "Rapid Fire", "rapid fire", output)
        output = injectLinkForInfoKeyword("[TORRENT]", "Torrent", "torrent", output)
        output = injectLinkForInfoKeyword("[TWIN-LINKED]", "Twin-Linked", "twin-linked", output)
        output = injectLinkForInfoKeyword("[LANCE]", "Lance", "lance", output)
        output = injectLinkForInfoKeyword("[BLAST]", "Blast", "blast", output)
        output = injectLinkForInfoKeyword("[MELTA]", "Melta", "melta", output)
        output = injectLinkForInfoKeyword("[PRECISION]", "Precision", "precision", output)
        output = injectLinkForInfoKeyword("[HEAVY]", "Heavy", "heavy", output)
        output = injectLinkForInfoKeyword("[ONE SHOT]", "One Shot", "one shot", output)
        output = injectLinkForInfoKeyword("[PSYCHIC]", "Psychic", "psychic", output)
        output = injectLinkForInfoKeyword("[CLEAVE]", "Cleave", "cleave", output)
        output = injectLinkForInfoKeyword("[CLOSE-QUARTERS]", "Close-Quarters", "close-quarters", output)
        return output
    }

    // MARK: - Kill Team
    private fun ktMarkdownString(string: String, keywordHighlighting: Boolean, isPro: Boolean): String {
        var output = processCaretWrappedKeywords(string)
        // U+FE0E asks for text rather than emoji presentation of the preceding square.
        output = output.replace("\u2B1B", "\u25FC\uFE0E") // ⬛ replaced with ◼︎
        if (keywordHighlighting && isPro) {
            output = replaceKeywords(data.killTeam.universal, output)
        }
        output = injectAllCapsKeywordLinks(output)
        return output
    }

    // MARK: - Warcry
    private fun wcMarkdownString(string: String, keywordHighlighting: Boolean, isPro: Boolean): String {
        var output = processCaretWrappedKeywords(string)
        if (keywordHighlighting && isPro) {
            output = replaceKeywords(data.warcry.universal, output)
            // After its own table list, this path reuses the same fixed phrase links as
            // wAOS3eMarkdownString.
            output = wAOSOrrukWarclansLinks(output)
        }
        output = injectAllCapsKeywordLinks(output)
        return output
    }

    /**
     * Each call passes null info, so the target is used unencoded; the phrase is escaped, so
     * apostrophes, commas and '!' match literally, ignoring case.
     */
    private fun wAOSOrrukWarclansLinks(string: String): String {
        var output = string;
        output = injectLink("https://wahapedia.ru/aos3/factions/orruk-warclans/#Mighty-Destroyers", "Mighty Destroyers", null, null, output)
        output = injectLink("https://wahapedia.ru/aos3/factions/orruk-warclans/#Smashing-and-Bashing", "Smashing and Bashing", null, null, output)
        output = injectLink("https://wahapedia.ru/aos3/factions/orruk-warclans/#Champions-of-the-Weird", "Champions of the Weird", null, null, output)
        output = injectLink("https://wahapedia.ru/aos3/factions/orruk-warclans/#Kunnin-Brutal-and-Savage", "Kunnin', Brutal and Savage", null, null, output)
        output = injectLink("https://wahapedia.ru/aos3/factions/orruk-warclans/#Ere-We-Go-Ere-We-Go-Ere-We-Go-", "'Ere We Go, 'Ere We Go, 'Ere We Go!", null, null, output)
        output = injectLink("https://wahapedia.ru/aos3/factions/orruk-warclans/#The-Power-of-the-Waaagh-", "The Power of the Waaagh!", null, null, output)

        return output
    }
}
