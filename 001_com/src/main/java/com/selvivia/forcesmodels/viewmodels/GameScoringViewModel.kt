package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.appdatabase.scoring.GameScoringRepository
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.scoring.ManualScoringConfiguration
import com.selvivia.forcesmodels.scoring.ResolvedScoringConfiguration
import com.selvivia.forcesmodels.scoring.ScoreEvent
import com.selvivia.forcesmodels.scoring.ScoreResult
import com.selvivia.forcesmodels.scoring.ScoringConfigurationCatalog
import com.selvivia.forcesmodels.scoring.ScoringConfigurationResolver
import com.selvivia.forcesmodels.scoring.ScoringPlayer
import com.selvivia.forcesmodels.scoring.ScoringRuleset
import com.selvivia.forcesmodels.scoring.ScoringSession
import com.selvivia.forcesmodels.scoring.SecondaryMissionMode
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlin.time.Clock
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Drives scoring for one game. It loads the game and its persisted session,
 * exposes the running [session] and its [results], and writes every change
 * through the scoring repository.
 */
class GameScoringViewModel @JvmOverloads constructor(
    private val repository: GamesRepository,
    private val scoringRepository: GameScoringRepository,
    private val catalog: ScoringConfigurationCatalog = ScoringConfigurationCatalog(),
) : ViewModel() {

    private val _game = MutableStateFlow<GameVO?>(viewModelScope, null)
    @NativeCoroutinesState
    val game: StateFlow<GameVO?> = _game.asStateFlow()

    private val _session = MutableStateFlow<ScoringSession?>(viewModelScope, null)
    @NativeCoroutinesState
    val session: StateFlow<ScoringSession?> = _session.asStateFlow()

    private val _results = MutableStateFlow<Map<String, ScoreResult>>(viewModelScope, emptyMap())
    @NativeCoroutinesState
    val results: StateFlow<Map<String, ScoreResult>> = _results.asStateFlow()

    private val _rulesets = MutableStateFlow<List<ScoringRuleset>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val rulesets: StateFlow<List<ScoringRuleset>> = _rulesets.asStateFlow()

    /** True once the first load has resolved (session, or confirmed "no session"). */
    private val _hasLoaded = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val hasLoaded: StateFlow<Boolean> = _hasLoaded.asStateFlow()

    /** True once the player has changed anything since the session was loaded. */
    private val _editedSinceLoad = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val editedSinceLoad: StateFlow<Boolean> = _editedSinceLoad.asStateFlow()

    /**
     * Stays 0 until load() runs. Writes made before then target that id.
     */
    private var gameId: Long = 0
    private var gameJob: Job? = null
    private var sessionJob: Job? = null

    /** Serialises session writes. */
    private val mutations = Mutex()

    fun load(gameId: Long) {
        // Calling again with the same id while jobs exist keeps them running. A new id cancels
        // both collectors and resets the load flags before observing the new game.
        if (this.gameId == gameId && gameJob != null) return
        this.gameId = gameId
        gameJob?.cancel()
        sessionJob?.cancel()
        _hasLoaded.value = false
        _editedSinceLoad.value = false
        // Local to this load, so rulesets are taken from the first non-null game only. Later
        // emissions of the same game, even with a changed system, do not replace them.
        var rulesetsLoaded = false
        gameJob = viewModelScope.coroutineScope.launch {
            repository.observeById(gameId).collect { value ->
                _game.value = value
                if (value != null && !rulesetsLoaded) {
                    rulesetsLoaded = true
                    _rulesets.value = catalog.rulesetsFor(value.gameSystem)
                }
            }
        }
        sessionJob = viewModelScope.coroutineScope.launch {
            // Load the persisted session before observing it.
            scoringRepository.session(gameId)
            scoringRepository.observeSession(gameId)
                .collect { value ->
                    _session.value = value
                    _results.value = value?.results() ?: emptyMap()
                    // Set on every emission, including null, so "no saved session" also counts as
                    // loaded.
                    _hasLoaded.value = true
                }
        }
    }

    /**
     * Starts a session from the ruleset picker. Resolves the ruleset, the
     * chosen version, and the chosen mission into one resolved configuration,
     * then starts the session with both players.
     */
    fun startSession(rulesetId: String, versionId: String, missionId: String?) {
        startSession(rulesetId, versionId, missionId, null)
    }

    /**
     * Asymmetric-mission variant. The opponent's mission is only used when the
     * resolved version gives each player their own mission.
     */
    fun startSession(
        rulesetId: String,
        versionId: String,
        missionId: String?,
        opponentMissionId: String?,
    ) {
        startSession(rulesetId, versionId, missionId, opponentMissionId, null, null)
    }

    /**
     * Asymmetric-mission variant that also carries each player's secondary mode,
     * given by name.
     */
    fun startSession(
        rulesetId: String,
        versionId: String,
        missionId: String?,
        opponentMissionId: String?,
        mySecondaryMode: String?,
        opponentSecondaryMode: String?,
    ) {
        // Returns quietly on an unknown ruleset or version. The list stays empty until the game
        // has loaded.
        val ruleset = _rulesets.value.firstOrNull { it.id == rulesetId } ?: return
        val version = ruleset.versions.firstOrNull { it.id == versionId } ?: return
        val mission = missionId?.let { version.mission(it) }
        // The opponent's mission is dropped unless the version gives each player their own.
        val opponentMission = if (version.missionsPerPlayer) {
            opponentMissionId?.let { version.mission(it) }
        } else {
            null
        }
        // Names match enum constants exactly and are case-sensitive. An unknown name becomes null,
        // the same as no mode given.
        val mine = mySecondaryMode?.let { raw -> SecondaryMissionMode.entries.firstOrNull { it.name == raw } }
        val theirs = opponentSecondaryMode?.let { raw -> SecondaryMissionMode.entries.firstOrNull { it.name == raw } }
        val configuration = ScoringConfigurationResolver.resolve(ruleset, version, mission, opponentMission, mine, theirs)
        startSession(configuration)
    }

    /**
     * Persists each side's secondary mode on the game. Does nothing when both
     * are unchanged.
     */
    fun updateSecondaryModes(mine: String?, opponent: String?) {
        val current = _game.value ?: return
        // Skips the write when neither side changed. A null compares equal only to a stored null.
        if (current.mySecondaryMode == mine && current.opponentSecondaryMode == opponent) return
        viewModelScope.coroutineScope.launch {
            // Copies the game as it was at the call, so other fields come from that snapshot.
            repository.save(current.copy(mySecondaryMode = mine, opponentSecondaryMode = opponent))
        }
    }

    /** Starts a manual-points session from user-defined categories. */
    fun startManualSession(
        categories: List<ManualScoringConfiguration.Category>,
        rounds: Int,
        gameMaximum: Int?,
    ) {
        val game = _game.value ?: return
        val configuration = ManualScoringConfiguration.build(
            id = game.id.toString(),
            gameSystemName = game.gameSystem.orEmpty(),
            displayName = "Custom categories",
            rounds = rounds,
            categories = categories,
            gameMaximum = gameMaximum,
        )
        startSession(configuration)
    }

    /**
     * Starts a single-category Victory Points session.
     */
    fun startQuickSession(rounds: Int = 5) {
        // Defaults to 5 rounds with one uncapped category.
        startManualSession(
            categories = listOf(
                ManualScoringConfiguration.Category(name = "Victory Points"),
            ),
            rounds = rounds,
            gameMaximum = null, // open-ended — no preset cap
        )
    }

    private fun startSession(configuration: ResolvedScoringConfiguration) {
        val game = _game.value ?: return
        // A null or blank name falls back to "Opponent".
        val opponentName = game.opponentName?.takeIf { it.isNotBlank() } ?: "Opponent"
        val players = listOf(
            ScoringPlayer(id = "me", name = "You"),
            ScoringPlayer(id = "opponent", name = opponentName),
        )
        val initial = ScoringSession.start(
            id = game.id.toString(),
            configuration = configuration,
            players = players,
        ).start()
        // Captured for the same reason as in mutate: a later load() must not redirect this write.
        val targetGameId = gameId
        viewModelScope.coroutineScope.launch {
            // Takes the mutation lock so a new session cannot interleave with pending edits to the
            // old one.
            mutations.withLock { scoringRepository.saveSession(targetGameId, initial) }
        }
    }

    fun resetSession() {
        val targetGameId = gameId
        viewModelScope.coroutineScope.launch {
            mutations.withLock { scoringRepository.clearSession(targetGameId) }
        }
    }

    fun score(
        playerId: String,
        categoryId: String,
        points: Int,
        sourceId: String? = null,
        conditionId: String? = null,
        description: String? = null,
    ) = mutate { it.score(playerId, categoryId, points, now(), sourceId, conditionId, description) }

    fun undo(playerId: String? = null) = mutate { it.undo(playerId) }

    fun redo() = mutate { it.redo() }

    fun removeEvent(eventId: String) = mutate { it.removeEvent(eventId) }

    fun updateEvent(event: ScoreEvent) = mutate { it.updateEvent(event) }

    fun setRound(round: Int) = mutate {
        // Clamped to 1..numberOfRounds, e.g. with 5 rounds, 7 becomes 5 and 0 becomes 1. coerceIn
        // throws if the configuration has fewer than one round.
        it.copy(currentRound = round.coerceIn(1, it.configuration.structure.numberOfRounds))
    }

    /** Sets (or clears) the session's current turn. */
    fun setTurn(turn: Int?) = mutate { it.setTurn(turn) }

    /** Selects a secondary source for the player. */
    fun selectSource(playerId: String, sourceId: String) =
        mutate { it.selectSource(playerId, sourceId, now()) }

    /** Selects a whole secondary group for the player. */
    fun selectGroup(playerId: String, groupId: String) =
        mutate { it.selectGroup(playerId, groupId, now()) }

    /** Discards a whole secondary group for the player. */
    fun discardGroup(playerId: String, groupId: String) =
        mutate { it.discardGroup(playerId, groupId, now()) }

    /** Completes a secondary source for the player. */
    fun completeSource(playerId: String, sourceId: String) =
        mutate { it.completeSource(playerId, sourceId, now()) }

    /** Discards a secondary source for the player. */
    fun discardSource(playerId: String, sourceId: String) =
        mutate { it.discardSource(playerId, sourceId, now()) }

    /** Restores a secondary source for the player. */
    fun restoreSource(playerId: String, sourceId: String) =
        mutate { it.restoreSource(playerId, sourceId, now()) }

    /** Deselects a secondary source for the player. */
    fun deselectSource(playerId: String, sourceId: String) =
        mutate { it.deselectSource(playerId, sourceId, now()) }

    /**
     * Adjusts a player's resource counter by `delta`. Goes through [mutate]
     * like every other session change.
     */
    fun adjustResource(playerId: String, resourceId: String, delta: Int) =
        mutate { it.adjustResource(playerId, resourceId, delta, now()) }

    /** Marks the session complete. */
    fun complete() = mutate { it.complete() }

    /**
     * Moves the loaded game to PLAYING at [now].
     */
    fun startGame(now: Long) {
        val game = _game.value ?: return
        viewModelScope.coroutineScope.launch {
            // Writes the game record, not the session, so it does not take the mutation lock.
            repository.updateStatus(game.id, GameStatus.PLAYING, now)
        }
    }

    /** Marks the session edited and applies [op] through the repository,
     *  serialised by [mutations]. */
    private fun mutate(op: (ScoringSession) -> ScoringSession) {
        // Capture the id before launching, so a load() of another game while this write waits on
        // the lock still writes to the game that was on screen at the tap.
        val targetGameId = gameId
        // Set before the write runs and whatever the operation turns out to change, so the flag
        // means "a change was requested since load", not "a change was saved".
        _editedSinceLoad.value = true
        ForcesLog.d("[Scoring] tap -> mutate(game=$targetGameId)")
        viewModelScope.coroutineScope.launch {
            mutations.withLock {
                // Every session write holds the same lock, so each operation sees the session left
                // by the one before and taps are applied in the order made.
                scoringRepository.mutateSession(targetGameId, op)
            }
        }
    }

    /**
     * Wall-clock time in epoch milliseconds, stamped on each event as it is made.
     */
    private fun now(): Long = Clock.System.now().toEpochMilliseconds()
}
