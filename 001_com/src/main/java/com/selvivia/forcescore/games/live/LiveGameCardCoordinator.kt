package com.selvivia.forcescore.games.live

import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.appdatabase.scoring.GameScoringRepository
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.models.KeywordDetectedSnippet
import com.rickclephas.kmp.nativecoroutines.NativeCoroutines
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

/**
 * Combines the game list, roster metas and the remote feature flags into a
 * `Flow<List<LiveGameCard>>` of at most one card - the "game in progress" - via
 * `transformLatest`, so switching from one game to another cancels the old
 * game's session observation.
 *
 * [snippet] is injected rather than called directly, so callers supply the
 * keyword-detection function.
 */
class LiveGameCardCoordinator(
    private val games: GamesRepository,
    private val scoring: GameScoringRepository,
    private val metas: RosterMetaRepository,
    private val snippet: (String) -> KeywordDetectedSnippet?,
    private val ignoreRemoteFlag: Boolean = false, // skips the remote feature-flag check
) {
    /**
     * Any emission from games, metas or flags restarts the block below. A restart that yields a
     * list equal to the previous one is dropped by the final distinctUntilChanged.
     */
    @NativeCoroutines
    fun observeCardList(): Flow<List<LiveGameCard>> =
        combine(
            games.observeAll(),
            metas.observeAll(),
            RemoteFeatureFlags.observeFlags(),
        ) { allGames, rosterMetas, flags ->
            Triple(allGames, rosterMetas, isEnabled(flags))
        }.transformLatest { (allGames, rosterMetas, enabled) ->
            val leaf = if (enabled) LiveGameCardFactory.gameInProgress(allGames) else null
            // emitAll follows the session flow until the next upstream change cancels it. With the
            // flag off or no game in progress, a single empty list is emitted instead.
            emitAll(
                leaf?.let { game ->
                    scoring.observeSession(game.id).map { session ->
                        listOf(
                            LiveGameCardFactory.card(
                                game = game,
                                session = session,
                                metas = rosterMetas,
                                snippet = snippet,
                            ),
                        )
                    }
                } ?: flowOf(emptyList()),
            )
        }.distinctUntilChanged()

    /**
     * A missing flag counts as disabled, because only an explicit true enables the card unless
     * ignoreRemoteFlag is set.
     */
    private fun isEnabled(flags: Map<String, Boolean>): Boolean =
        ignoreRemoteFlag || (flags["games.liveactivity"] == true)
}
