package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.appdatabase.stratagems.StratagemRepository
import com.selvivia.forcesmodels.stratagems.DetachmentData
import com.selvivia.forcesmodels.stratagems.FactionData
import com.selvivia.forcesmodels.stratagems.StratagemData
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

open class StrategemsViewModel : ViewModel() {

    private val repository = StratagemRepository(
        AppDatabaseHolder.getDatabase().stratagemDao(),
        AppDatabaseHolder.getDatabase().factionDao()
    )

    // ==================== State Flows ====================
    private val _factions = MutableStateFlow<List<FactionData>>(emptyList())
    private val _stratagems = MutableStateFlow<List<StratagemData>>(emptyList())
    private val _detachments = MutableStateFlow<List<DetachmentData>>(emptyList())

    private val _hasFactionsData = MutableStateFlow(false)
    private val _hasStratagemsData = MutableStateFlow(false)

    // Track if currently using cached data
    private val _isUsingCache = MutableStateFlow(false)

    private suspend fun loadFromRoom() {
        // Both reads run on Dispatchers.Default; the state flows are written afterwards on the
        // caller's context.
        val roomFactions = withContext(Dispatchers.Default) { repository.getAllFactions() }
        val roomStratagems = withContext(Dispatchers.Default) { repository.getAllStratagems() }

        // Set even when both reads come back empty.
        _isUsingCache.value = true

        // Must run before the detachment mapping below, which looks up faction ids in
        // _factions.value.
        _factions.value = roomFactions.map { it.toFactionData() }
        _stratagems.value = roomStratagems.map { it.toStratagemData() }
        // One detachment per distinct non-blank name, sorted by name. E.g. a group with prefixes
        // "A" (no loaded faction) and "B" (loaded faction) gets factionId "B"; if none match, the
        // first stratagem's prefix is used.
        _detachments.value = roomStratagems
            .filter { !it.detachment.isNullOrBlank() }
            .groupBy { it.detachment!! }
            .map { (detachmentName, stratagems) ->
                // Find the faction ID that matches this detachment
                val factionId = stratagems.firstNotNullOfOrNull { stratagem ->
                    _factions.value.find { f -> f.id == stratagem.factionPrefix }?.id
                } ?: stratagems.first().factionPrefix

                DetachmentData(
                    id = detachmentName,
                    factionId = factionId,
                    name = detachmentName
                )
            }
            .sortedBy { it.name }

        _hasFactionsData.value = roomFactions.isNotEmpty()
        _hasStratagemsData.value = roomStratagems.isNotEmpty()

        // Apply filters after loading data
        if (roomStratagems.isNotEmpty()) {
            // Skipped when no stratagems were read.
            applyFilters()
        }
    }

}
