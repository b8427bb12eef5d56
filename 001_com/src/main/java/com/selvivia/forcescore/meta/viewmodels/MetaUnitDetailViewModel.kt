package com.selvivia.forcescore.meta.viewmodels

import com.selvivia.forcescore.meta.models.UnitMetaStatDTO
import com.selvivia.forcescore.meta.repository.MetaRepository
import com.selvivia.forcescore.thumbnails.UnitThumbnail
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepositoryImpl
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MetaUnitDetailViewModel(
    private val metaRepository: MetaRepository,
    private val thumbnailRepository: UnitThumbnailRepository = UnitThumbnailRepositoryImpl(),
) : ViewModel() {

    private val _stat = MutableStateFlow<UnitMetaStatDTO?>(viewModelScope, null)

    /** Seeded by load()'s preloadedStat if provided, fetched from the backend if not. */
    @NativeCoroutinesState
    val stat: StateFlow<UnitMetaStatDTO?> = _stat.asStateFlow()

    private val _pairings = MutableStateFlow<List<UnitPairing>>(viewModelScope, emptyList())

    /** Units this unit is paired with, with lift and co-occurrence. */
    @NativeCoroutinesState
    val pairings: StateFlow<List<UnitPairing>> = _pairings.asStateFlow()

    private val _detachmentAffinity = MutableStateFlow<List<UnitDetachmentAffinity>>(viewModelScope, emptyList())

    /** Usage of this unit broken down by detachment, highest share first. */
    @NativeCoroutinesState
    val detachmentAffinity: StateFlow<List<UnitDetachmentAffinity>> = _detachmentAffinity.asStateFlow()

    private val _thumbnails = MutableStateFlow<Map<String, UnitThumbnail>>(viewModelScope, emptyMap())

    /** Thumbnails for this unit and each of its pairings, not just the selected unit. */
    @NativeCoroutinesState
    val thumbnails: StateFlow<Map<String, UnitThumbnail>> = _thumbnails.asStateFlow()

    private val _isLoading = MutableStateFlow(viewModelScope, false)
    @NativeCoroutinesState
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(viewModelScope, null)
    @NativeCoroutinesState
    val error: StateFlow<String?> = _error.asStateFlow()

    fun load(gameSystem: String, type: String, unitName: String, preloadedStat: UnitMetaStatDTO? = null) {
        // Seed from the unit list synchronously; the army report below is only
        // fetched when no stat was passed in.
        _stat.value = preloadedStat

        viewModelScope.coroutineScope.launch {
            _isLoading.value = true
            // Cleared at the start of each load so an earlier error does not linger.
            _error.value = null
            try {
                // A failure here also skips the report and the thumbnails, because all three share
                // one try block.
                val pairingsResponse = metaRepository.getUnitSynergies(gameSystem, unitName)
                // Lift is kept only when hasMeaningfulLift is true; otherwise it is null.
                _pairings.value = pairingsResponse.map { syn ->
                    UnitPairing(
                        name = syn.unit,
                        conditional = syn.conditional,
                        liftMultiplier = syn.lift.takeIf { syn.hasMeaningfulLift },
                        armies = syn.cooccurrence,
                    )
                }

                // Checked after the pairings call, so a preloaded stat skips the report fetch
                // entirely. If the unit is absent from the report, stat stays null.
                if (_stat.value == null) {
                    val report = metaRepository.getArmyReport(gameSystem, type)
                    _stat.value = report.unitMetaStats.firstOrNull { it.name == unitName }
                }

                // The selected unit comes first, then each pairing. This runs after the pairings
                // are set, so their names are included.
                val namesToFetch = listOf(unitName) + _pairings.value.map { it.name }
                _thumbnails.value = thumbnailRepository.getThumbnailsForRoster(namesToFetch, gameSystem)
            } catch (e: Exception) {
                // Falls back to a fixed message when the exception carries none.
                _error.value = e.message ?: "Failed to load unit details"
            } finally {
                // Runs on success and on failure, so the loading flag never stays set.
                _isLoading.value = false
            }
        }

        // Independent of the block above -- kept in its own coroutine so a single failure
        // here never blocks or clears the unit's stat/pairings/thumbnails.
        viewModelScope.coroutineScope.launch {
            try {
                val response = metaRepository.getDetachments(gameSystem, type, unitName)
                // Detachments without a unitShare are dropped, and a missing armiesWithUnit counts
                // as 0.
                _detachmentAffinity.value = response.detachments
                    .mapNotNull { d ->
                        d.unitShare?.let { share ->
                            UnitDetachmentAffinity(
                                name = d.name,
                                share = share,
                                armiesWithUnit = d.armiesWithUnit ?: 0,
                                detachmentArmies = d.armies,
                            )
                        }
                    }
                    .sortedByDescending { it.share }
            } catch (_: Exception) {
                // Clear detachmentAffinity on failure; the section is simply omitted.
                _detachmentAffinity.value = emptyList()
            }
        }
    }
}
