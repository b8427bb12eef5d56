/*
 * Turns a stored game and its optional scoring session into a live card, split into a fixed
 * identity and a changing score state. card simply joins identity and state. Both prefer session
 * data and fall back to the game row's own fields when the session is null. Crests come from the
 * caller's lookup, keyed by a trimmed faction or catalogue name. Nothing is stored between calls.
 */
package com.selvivia.forcescore.games.live

import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.models.KeywordDetectedSnippet
import com.selvivia.forcescore.utils.RosterPaths
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.scoring.ScoringSession

/**
 * Pure builders for the live game card.
 *
 * Players are looked up by id "me" / "opponent". The caller supplies the
 * keyword-detected snippet lookup ([snippet]) used to build the crests.
 */
object LiveGameCardFactory {

    /**
     * The newest PLAYING game, if any. Games are ordered by `playedAt`, falling back
     * to `createdAt` when `playedAt` is null.
     */
    fun gameInProgress(games: List<GameVO>): GameVO? = games
        .filter { GameStatus.fromDb(it.status) == GameStatus.PLAYING }
        .maxByOrNull { startedAt(it) }

    /**
     * Sort key for gameInProgress only.
     */
    private fun startedAt(game: GameVO): Long = game.playedAt ?: game.createdAt

    fun state(game: GameVO, session: ScoringSession?): LiveGameCardState {
        // Without a session only the scores saved on the game row are known, so the round,
        // resource and category fields stay null or empty.
        if (session == null) {
            return LiveGameCardState(
                myScore = game.myScore,
                opponentScore = game.opponentScore,
                round = null,
                roundLabel = null,
                totalRounds = null,
                categorySummary = emptyList(),
                missionName = game.missionName.nilIfBlank(),
                myResourceBalance = null,
                opponentResourceBalance = null,
                resourceAbbreviation = null,
            )
        }
        val results = session.results()
        // A player missing from the results scores 0 rather than falling back to the game row's
        // score.
        val myResult = results["me"]
        val oppResult = results["opponent"]
        // Only the first configured resource is shown; with no resources all three resource fields
        // are null.
        val resource = session.configuration.resources.firstOrNull()
        // Categories with a zero count are dropped, so counts Primary 3 and Secondary 0 give
        // ["Primary 3"].
        return LiveGameCardState(
            myScore = myResult?.finalScore ?: 0,
            opponentScore = oppResult?.finalScore ?: 0,
            round = session.currentRound,
            roundLabel = session.configuration.terminology.roundLabel,
            totalRounds = session.configuration.structure.numberOfRounds,
            categorySummary = (myResult?.categories ?: emptyList())
                .filter { it.counted != 0 }
                .map { "${it.name} ${it.counted}" },
            missionName = game.missionName.nilIfBlank(),
            myResourceBalance = resource?.let { session.resourceBalance("me", it.id) },
            opponentResourceBalance = resource?.let { session.resourceBalance("opponent", it.id) },
            resourceAbbreviation = resource?.abbreviation,
        )
    }

    /**
     * Names prefer the session's players, then the stored opponent name, then fixed labels; the
     * short system name is null when the stored system string matches no GameSystem entry.
     */
    fun identity(
        game: GameVO,
        session: ScoringSession?,
        metas: List<RosterMetaVO>,
        snippet: (String) -> KeywordDetectedSnippet?,
    ): LiveGameCardIdentity = LiveGameCardIdentity(
        gameId = game.id,
        myName = session?.players?.find { it.id == "me" }?.name ?: "You",
        opponentName = session?.players?.find { it.id == "opponent" }?.name
            ?: game.opponentName.nilIfBlank() ?: "Opponent",
        gameSystemName = game.gameSystem,
        gameSystemShortName = game.gameSystem
            ?.let { name -> GameSystem.entries.find { it.name == name } }
            ?.shortName(),
        myCrest = crest(myCatalogueName(game, metas), snippet),
        opponentCrest = crest(game.opponentFaction, snippet),
        trackerUrl = GameDeepLinks.tracker(game.id),
    )

    fun card(
        game: GameVO,
        session: ScoringSession?,
        metas: List<RosterMetaVO>,
        snippet: (String) -> KeywordDetectedSnippet?,
    ): LiveGameCard = LiveGameCard(
        identity = identity(game, session, metas, snippet),
        state = state(game, session),
    )

    private fun myCatalogueName(game: GameVO, metas: List<RosterMetaVO>): String? {
        // A game with no roster file name has no catalogue, so its crest is null.
        val rosterLeaf = game.rosterFileName ?: return null
        // The first roster whose path leaf equals the stored file name wins, and only its first
        // comma-separated catalogue is used: " A, B" gives "A".
        return metas.find { RosterPaths.leafName(it.filePath) == rosterLeaf }
            ?.catalogueNames
            ?.split(",")
            ?.firstOrNull()
            ?.trim()
    }

    private fun crest(
        name: String?,
        snippet: (String) -> KeywordDetectedSnippet?,
    ): LiveGameCrest? {
        // Blank names skip the lookup, so snippet only ever receives a trimmed, non-empty name.
        val cleaned = name?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A name with no snippet gives no crest rather than default colours.
        val s = snippet(cleaned) ?: return null
        return LiveGameCrest(s.backgroundColor, s.foregroundColor)
    }

    // Trimmed value, or null when null or empty after trimming.
    private fun String?.nilIfBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
}
