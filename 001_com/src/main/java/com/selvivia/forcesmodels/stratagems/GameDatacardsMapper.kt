package com.selvivia.forcesmodels.stratagems

import com.selvivia.forcescore.appdatabase.stratagems.FactionMapping
import java.util.Locale

/**
 * Maps GameDatacards JSON parsed types into the [FactionData], [StratagemData]
 * and [DetachmentData] domain types.
 *
 * The faction code and htmlText are synthesised here from the parsed fields.
 */
object GameDatacardsMapper {

    fun toDisplayData(
        files: List<GameDatacardsFactionFile>
    ): Pair<List<FactionData>, List<StratagemData>> {
        val factions = mutableListOf<FactionData>()
        val stratagems = mutableListOf<StratagemData>()

        for (file in files) {
            // The same code becomes the faction prefix and each stratagem's faction, which links
            // them. Unmapped names keep letters only, e.g. "T'au Empire" → "TAUE".
            val prefix = factionCode(file.name)
            factions.add(
                FactionData(
                    id = prefix,
                    name = file.name,
                    link = "",
                )
            )

            for (s in file.stratagems) {
                stratagems.add(
                    StratagemData(
                        factionId = prefix,
                        id = s.id,
                        name = s.name,
                        type = s.type,
                        cpCost = s.cost,
                        legend = s.fluff,
                        turn = formatTurn(s.turn),
                        phase = formatPhase(s.phase),
                        detachment = s.detachment?.ifBlank { null },
                        detachmentId = s.detachmentId,
                        descriptionHtml = synthesizeHtml(s),
                    )
                )
            }
        }

        return factions to stratagems
    }

    fun toDetachments(files: List<GameDatacardsFactionFile>): List<DetachmentData> {
        val seen = mutableMapOf<String, DetachmentData>()

        for (file in files) {
            val prefix = factionCode(file.name)

            for (s in file.stratagems) {
                // Null or blank detachments are skipped, the same way toDisplayData turns blank
                // into null.
                val name = s.detachment?.ifBlank { null } ?: continue
                // Keyed by name only, so the first faction seen with a detachment name supplies
                // its prefix and later factions are ignored.
                if (seen.containsKey(name)) continue

                seen[name] = DetachmentData(name, prefix, name)
            }
        }

        // Sorting by name makes the result independent of file order.
        return seen.values.sortedBy { it.name }
    }

    /**
     * Generate a prefix code of up to 4 chars from a faction name.
     * Tries FactionMapping first, then takes the first 4 letters uppercased,
     * falling back to "UN" when the name has no letters.
     */
    private fun factionCode(name: String): String {
        FactionMapping.prefixForName(name)?.let { return it }
        val letters = name.filter { it.isLetter() }
        val code = letters.uppercase().take(4)
        // Names with no letters, e.g. "" or "40", give "UN".
        return code.ifEmpty { "UN" }
    }

    /**
     * Convert phase array → display string.
     * e.g. ["command"] → "Command", ["command", "movement"] → "Command, Movement"
     */
    private fun formatPhase(phase: List<String>): String {
        // Only the first character changes: "fight phase" → "Fight phase". An empty list gives "".
        return phase.joinToString(", ") { it.replaceFirstChar { c -> c.uppercase() } }
    }

    /**
     * Normalize turn values so display layer sees "Your turn", "Opponent's turn", etc.
     */
    private fun formatTurn(turn: String): String {
        // Matching ignores case, and unknown values pass through in their original case.
        return when (turn.lowercase()) {
            "your" -> "Your turn"
            "opponent", "opponents", "opponent's", "opponents'" -> "Opponent's turn"
            "either" -> "Either player's turn"
            else -> turn
        }
    }

    /**
     * Synthesise htmlText from structured fields so that [HtmlParser]
     * can extract sections when displaying.
     * Labels: WHEN, TARGET, EFFECT, RESTRICTIONS.
     */
    private fun synthesizeHtml(s: GameDatacardsStratagem): String {
        val sb = StringBuilder()
        if (s.`when`.isNotBlank()) sb.append("<b>WHEN:</b> ${s.`when`} ")
        if (s.target.isNotBlank()) sb.append("<b>TARGET:</b> ${s.target} ")
        if (s.effect.isNotBlank()) sb.append("<b>EFFECT:</b> ${s.effect} ")
        if (s.restrictions.isNotBlank()) sb.append("<b>RESTRICTIONS:</b> ${s.restrictions} ")
        // Each section ends with one space, and trim drops the last one. All-blank fields give "".
        return sb.toString().trim()
    }
}
