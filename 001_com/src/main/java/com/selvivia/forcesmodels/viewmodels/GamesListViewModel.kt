/*
 * Keeps the games list screen's state in step with the repository. One collector started in init
 * combines the game, photo-count and plan-count streams and publishes the games as three sorted
 * lists, along with both count lists. The write methods each launch repository calls in
 * viewModelScope and return at once. They never set the state flows, so the lists change only when
 * the combined streams emit again.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.GamesRepository
import com.selvivia.forcescore.appdatabase.games.isPlayed
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import com.selvivia.forcescore.appdatabase.games.GameEntityCount

open class GamesListViewModel(
    private val repository: GamesRepository,
) : ViewModel() {

    private val _unscheduledGames = MutableStateFlow<List<GameVO>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val unscheduledGames: StateFlow<List<GameVO>> = _unscheduledGames.asStateFlow()

    private val _upcomingGames = MutableStateFlow<List<GameVO>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val upcomingGames: StateFlow<List<GameVO>> = _upcomingGames.asStateFlow()

    private val _playedGames = MutableStateFlow<List<GameVO>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val playedGames: StateFlow<List<GameVO>> = _playedGames.asStateFlow()

    // False until the first emission from the repository.
    private val _hasLoaded = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val hasLoaded: StateFlow<Boolean> = _hasLoaded.asStateFlow()

    private val _photoCounts = MutableStateFlow<List<GameEntityCount>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val photoCounts: StateFlow<List<GameEntityCount>> = _photoCounts.asStateFlow()

    private val _planCounts = MutableStateFlow<List<GameEntityCount>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val planCounts: StateFlow<List<GameEntityCount>> = _planCounts.asStateFlow()

    init {
        viewModelScope.launch {
            // combine emits only after all three streams have emitted at least once, so hasLoaded
            // stays false until then. After that, an emission from any one stream rebuilds every
            // list.
            combine(
                repository.observeAll(),
                repository.observePhotoCounts(),
                repository.observePlanCounts(),
            ) { games, photoCounts, planCounts ->
                Triple(games, photoCounts, planCounts)
            }.collect { (games, photoCounts, planCounts) ->
                val notYetPlayed = games.filter { !it.isPlayed }
                // Unplayed games with no playedAt, newest createdAt first.
                _unscheduledGames.value = notYetPlayed
                    .filter { it.playedAt == null }
                    .sortedByDescending { it.createdAt }
                // Unplayed games that have a playedAt, soonest first. Games with playedAt 50 and
                // 100 come out as 50 then 100, and equal playedAt values fall back to newest
                // createdAt first.
                _upcomingGames.value = notYetPlayed
                    .filter { it.playedAt != null }
                    .sortedWith(
                        compareBy<GameVO> { it.playedAt }
                            .thenByDescending { it.createdAt }
                    )
                // Played games, latest playedAt first. Kotlin's comparators rank null below any
                // value, so a played game with a null playedAt sorts last.
                _playedGames.value = games
                    .filter { it.isPlayed }
                    .sortedWith(
                        compareByDescending<GameVO> { it.playedAt }
                            .thenByDescending { it.createdAt }
                    )
                _photoCounts.value = photoCounts
                _planCounts.value = planCounts
                // Set after the lists and counts, so an observer that sees true already finds them
                // filled.
                _hasLoaded.value = true
            }
        }
    }

    fun saveGame(
        game: GameVO,
        pendingPhotos: List<ByteArray> = emptyList(),
        deletePhotoIds: List<Long> = emptyList(),
    ) {
        viewModelScope.launch {
            // The id that save returns is what the new photos are attached to. The steps run in
            // order in one coroutine, deletions before additions, and if save throws, no photo is
            // deleted or added.
            val id = repository.save(game)
            deletePhotoIds.forEach { repository.deletePhoto(it) }
            pendingPhotos.forEach { repository.addPhoto(id, it) }
        }
    }

    fun deleteGame(id: Long) {
        viewModelScope.launch { repository.delete(id) }
    }

    /**
     * The caller supplies the timestamp that is stored with the new status.
     */
    fun startGame(id: Long, now: Long) {
        viewModelScope.launch { repository.updateStatus(id, GameStatus.PLAYING, now) }
    }

    fun finishGame(id: Long, now: Long) {
        viewModelScope.launch { repository.updateStatus(id, GameStatus.PLAYED, now) }
    }

    fun addPhoto(gameId: Long, imageData: ByteArray) {
        viewModelScope.launch { repository.addPhoto(gameId, imageData) }
    }

    fun setPhotoTags(photoId: Long, tagIds: List<String>) {
        viewModelScope.launch { repository.setPhotoTags(photoId, tagIds) }
    }

    /**
     * Like the other write methods, this reports neither its result nor its failure to the caller.
     */
    fun deletePhoto(photoId: Long) {
        viewModelScope.launch { repository.deletePhoto(photoId) }
    }

    fun deletePlan(id: Long) {
        viewModelScope.launch { repository.deletePlan(id) }
    }
}
