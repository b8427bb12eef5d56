package com.selvivia.forcescore.export

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcesmodels.GameSystem
import io.ktor.http.encodeURLParameter
import kotlin.io.encoding.Base64

/**
 * Builds a listforge.club import deep link URL for a roster. Links are only offered for 10th/11th
 * edition rosters while the remote flag is on and the roster can be exported to a list text.
 */
object ListForgeLink {

    const val IMPORT_URL = "https://listforge.club/import"

    fun isAvailable(
        roster: RosterVO,
        gameSystem: GameSystem?
    ): Boolean = isAvailable(gameSystem) && GwAppTextExporter.isSupported(roster)

    fun isAvailable(gameSystem: GameSystem?): Boolean {
        // The flag is checked first, so turning it off hides links for every game system.
        if (!RemoteFeatureFlags.isEnabled("listforge.openin")) return false
        return gameSystem == GameSystem.warhammer40k10thEdition ||
            gameSystem == GameSystem.warhammer40k11thEdition
    }

    /** The full import URL, or null when the roster can't be encoded or the payload is too long. */
    fun url(roster: RosterVO): String? {
        val listText = GwAppTextExporter.export(roster) ?: return null
        // Deflating and then URL-safe Base64 without padding keeps the payload compact and
        // query-safe. A failed deflate yields no link.
        val deflated = zlibDeflate(listText.encodeToByteArray()) ?: return null
        val encoded = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT).encode(
            deflated
        )
        // The limit covers only the encoded payload, not the whole URL with its list name.
        if (encoded.length > MAX_ENCODED_LENGTH) return null

        // A blank roster name falls back to a default before being percent-encoded.
        val listName = roster.name.ifBlank { "Forces roster" }.encodeURLParameter()
        return "$IMPORT_URL?d=$encoded&src=forces&listname=$listName"
    }

    // Longest encoded payload allowed in the link.
    const val MAX_ENCODED_LENGTH = 64 * 1024
}
