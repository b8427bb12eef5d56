package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.appdatabase.stratagems.Faction
import com.selvivia.forcescore.appdatabase.stratagems.FactionMapping
import com.selvivia.forcescore.appdatabase.stratagems.Stratagem
import com.selvivia.forcescore.appdatabase.stratagems.StratagemRepository
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.cache.StratagemsCacheManager
import com.selvivia.forcesmodels.network.NetworkException
import com.selvivia.forcesmodels.network.StrategemsNetworkService
import com.selvivia.forcesmodels.stratagems.DetachmentData
import com.selvivia.forcesmodels.stratagems.FactionData
import com.selvivia.forcesmodels.stratagems.StratagemData
import com.selvivia.forcesmodels.stratagems.StratagemsCsvParser
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

open class StrategemsViewModel : ViewModel() {
    
    // CSV and network services
    private val csvParser = StratagemsCsvParser()
    private val networkService = StrategemsNetworkService()
    private val cacheManager = StratagemsCacheManager()
    
    private var currentGameSystem: GameSystem? = null
    
    // Room repository for local database
    private val repository = StratagemRepository(
        stratagemDao = AppDatabaseHolder.database.stratagemDao(),
        factionDao = AppDatabaseHolder.database.factionDao()
    )
    
    // Data storage
    private val _detachments: MutableStateFlow<List<DetachmentData>>
    private val _isLoadingFactions: MutableStateFlow<Boolean>
    private val _isLoadingStratagems: MutableStateFlow<Boolean>
    private val _errorMessage: MutableStateFlow<String?>
    private val _hasFactionsData: MutableStateFlow<Boolean>
    private val _hasStratagemsData: MutableStateFlow<Boolean>
    private val _isUsingCache: MutableStateFlow<Boolean>
    

    
    /**
     * Download ALL data and store in Room database
     */
    private suspend fun downloadAndPersist(): Boolean = withContext(Dispatchers.Default) {
        try {
            _isLoadingFactions.value = true
            _isLoadingStratagems.value = true
            _errorMessage.value = null
            _isUsingCache.value = false
            
            // Download all CSV data
            val (factionsCsv, stratagemsCsv, detachmentsCsv) = networkService.downloadAllData()
            
            // Parse all CSV data
            val factions = csvParser.parseFactionsCsv(factionsCsv)
            val stratagems = csvParser.parseStratagemsCsv(stratagemsCsv)
            val detachments = csvParser.parseDetachmentsCsv(detachmentsCsv)
            
            // Convert to Room entities and import to database
            val roomFactions = factions.map { it.toRoomFaction() }
            val roomStratagems = stratagems.map { it.toRoomStratagem() }
            
            // Store all data in Room database
            repository.importFromCsv(roomFactions, roomStratagems)
            
            // Update cache timestamp
            cacheManager.updateLastUpdateTime()
            
            // Update detachment storage
            _detachments.value = detachments
            
            true
        } catch (e: NetworkException) {
            _errorMessage.value = e.message ?: "Network error occurred"
            
            // Check if we have any data in Room
            val hasData = repository.getStratagemCount() > 0
            // Only the stratagem count is checked, so factions without any stratagems are treated
            // as no data.
            if (hasData) {
                // Clear error message since we have data
                _errorMessage.value = null
            } else {
                _hasFactionsData.value = false
                _hasStratagemsData.value = false
            }
            
            // A network failure still counts as success when Room already holds stratagems, so the
            // caller keeps working from stored data; the error stays visible only when nothing is
            // stored.
            hasData
            
        } catch (e: Exception) {
            // Any other failure, including parsing or import errors, returns false and marks both
            // data sets missing even if Room still holds rows.
            _errorMessage.value = "Failed to load stratagems: ${e.message}"
            _hasFactionsData.value = false
            _hasStratagemsData.value = false
            false
            
        } finally {
            // Runs on every exit path so the loading flags never stay set after a failure.
            _isLoadingFactions.value = false
            _isLoadingStratagems.value = false
        }
    }
    
    
    
    /**
     * Convert Room Faction to FactionData
     */
    private fun Faction.toFactionData(): FactionData {
        return FactionData(
            id = this.id,
            name = this.name,
            link = this.link
        )
    }
    
    
    
    /**
     * Convert Room Stratagem to StratagemData 
     */
    private fun Stratagem.toStratagemData(): StratagemData {
        return StratagemData(
            factionId = this.factionId,
            id = this.id,
            name = this.name,
            type = this.type,
            cpCost = this.cpCost,
            legend = this.legend,
            turn = this.turn,
            phase = this.phase,
            detachment = this.detachment,
            source = null,
            descriptionHtml = this.descriptionHtml
        )
    }
    
    /**
     * Convert FactionData to Room Faction
     */
    private fun FactionData.toRoomFaction(): Faction {
        return Faction(
            id = this.id,
            name = this.name,
            link = this.link,
            prefixes = FactionMapping.getPrefixes(this.id).ifEmpty { listOf(this.id) }
        )
    }
    
    
    /**
     * Convert StratagemData to Room Stratagem
     */
    private fun StratagemData.toRoomStratagem(): Stratagem {
        return Stratagem.fromCsvData(
            id = this.id,
            factionId = this.factionId,
            name = this.name,
            type = this.type,
            cpCostString = this.cpCost.toString(),
            legend = this.legend,
            turn = this.turn, 
            phase = this.phase,
            detachment = this.detachment,
            descriptionHtml = this.descriptionHtml
        )
    }
    
    //Force a refresh of data to Room
    fun refreshData() {
        val gs = currentGameSystem
        // Only 11th edition passes the game system on; every other value, including null, uses the
        // overload without it.
        if (gs == GameSystem.warhammer40k11thEdition) {
            loadData(gs, true)
        } else {
            loadData(true)
        }
    }
    
}
