/*
 * Checks the two steps that turn stored games into the live-game card. gameInProgress picks one
 * game out of a list, and card joins it with roster metadata and a faction colour lookup into
 * identity and state parts. The card's tracker link is read back with GameDeepLinks.parse, so the
 * link format and its parser are tested as a pair.
 */
package com.selvivia.forcescore.games

import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.games.live.GameDeepLinks
import com.selvivia.forcescore.games.live.LiveGameCardFactory
import com.selvivia.forcescore.games.live.LiveGameCrest
import com.selvivia.forcescore.models.KeywordDetectedSnippet
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class LiveGameCardFactoryTest {

    @Test
    fun newestGameInPlayBecomesTheCardWithItsTrackerLink() {
        val older = GameVO(id = 1, status = "PLAYING", createdAt = 100)
        val newer = GameVO(
            id = 2, status = "PLAYING", createdAt = 50, playedAt = 200, gameSystem = "warhammer40k11thEdition",
            rosterFileName = "orks.ros", opponentName = " Sam ", opponentFaction = "Necrons",
            myScore = 30, opponentScore = 25, missionName = "  ",
        )
        val finished = GameVO(id = 3, status = "PLAYED", createdAt = 900)
        // Game 2 is picked although its createdAt of 50 is below game 1's 100, so its playedAt of
        // 200 must count in the choice. Game 3 is left out for being PLAYED, not PLAYING, despite
        // its createdAt of 900.
        val game = LiveGameCardFactory.gameInProgress(listOf(older, newer, finished))!!
        assertEquals(2, game.id)

        val metas = listOf(RosterMetaVO(filePath = "/home/me/rosters/orks.ros", gameSystemName = "40k", catalogueNames = "Orks, Freebooterz"))
        val snippets = mapOf("Orks" to "#00ff00", "Necrons" to "#a0a0a0")
        // The meta matches the game's rosterFileName by file name only, not by full path. My crest
        // gets the Orks colours, and Orks is the only one of its catalogue names with a snippet
        // here.
        val card = LiveGameCardFactory.card(game, null, metas) { name ->
            snippets[name]?.let { KeywordDetectedSnippet(keyword = name, body = "", backgroundColor = it, foregroundColor = "#000000") }
        }

        assertEquals("Sam", card.identity.opponentName)
        assertEquals(LiveGameCrest("#00ff00", "#000000"), card.identity.myCrest)
        assertEquals(LiveGameCrest("#a0a0a0", "#000000"), card.identity.opponentCrest)
        assertEquals(30 to 25, card.state.myScore to card.state.opponentScore)
        // A mission name of only spaces becomes null, just as the opponent name " Sam " comes back
        // trimmed.
        assertNull(card.state.missionName)
        assertEquals(GameDeepLinks.Request(2, opensTracker = true), GameDeepLinks.parse(card.identity.trackerUrl))
        // A non-numeric game id parses to no request.
        assertNull(GameDeepLinks.parse("forces://game/abc"))
    }
}
