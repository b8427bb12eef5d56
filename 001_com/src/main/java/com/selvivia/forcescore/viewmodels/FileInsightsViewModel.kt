/*
 * Runs one analysis pass over a force and publishes each result through its own state flow so that
 * observers can collect it. processForce launches a coroutine in the view model scope, which fills
 * the flows in this order: detected snippets, keyword and type counts, unit composition, the top
 * lists ranked from those counts, and then a text summary. Until a pass finishes, each flow keeps
 * its empty default or the value from the previous pass.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.helpers.ForceSummaryGenerator
import com.selvivia.forcescore.helpers.SnippetDetector
import com.selvivia.forcescore.models.KeywordDetectedSnippet
import com.selvivia.forcesmodels.ForceInterface
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * availableSnippets is used only to construct snippetDetector, so every pass runs through the same
 * detector instance.
 */
open class FileInsightsViewModel(
    private val availableSnippets: List<KeywordDetectedSnippet>
) : ViewModel() {

    /**
     * Each backing flow starts empty and is written only inside processForce; observers collect
     * the read-only view exposed beside it.
     */
    private val _snippets = MutableStateFlow<List<KeywordDetectedSnippet>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val snippets = _snippets.asStateFlow()

    private val _keywordCounts = MutableStateFlow<Map<String, Int>>(viewModelScope, emptyMap())
    @NativeCoroutinesState
    val keywordCounts = _keywordCounts.asStateFlow()

    private val _typeCounts = MutableStateFlow<Map<String, Int>>(viewModelScope, emptyMap())
    @NativeCoroutinesState
    val typeCounts = _typeCounts.asStateFlow()

    private val _topKeywords = MutableStateFlow<List<Pair<String, Int>>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val topKeywords = _topKeywords.asStateFlow()

    private val _topTypes = MutableStateFlow<List<Pair<String, Int>>>(viewModelScope, emptyList())
    @NativeCoroutinesState
    val topTypes = _topTypes.asStateFlow()

    private val _unitComposition = MutableStateFlow<Map<String, Int>>(viewModelScope, emptyMap())
    @NativeCoroutinesState
    val unitComposition = _unitComposition.asStateFlow()

    private val _forceSummary = MutableStateFlow<String>(viewModelScope, "")
    @NativeCoroutinesState
    val forceSummary = _forceSummary.asStateFlow()

    private val snippetDetector = SnippetDetector(availableSnippets)
    private val summaryGenerator = ForceSummaryGenerator()

    fun processForce(force: ForceInterface) {
        // Each call launches its own coroutine and does not cancel an earlier one. Values are
        // assigned flow by flow, so a collector can briefly see new snippets next to counts from
        // an earlier pass.
        viewModelScope.coroutineScope.launch {
            // Detect snippets
            val detectedSnippets = snippetDetector.detectSnippets(force)
            _snippets.value = detectedSnippets

            // Get keyword counts
            val keywords = snippetDetector.getKeywordCounts(force)
            _keywordCounts.value = keywords

            // Get selection type counts
            val types = snippetDetector.getTypeCounts(force)
            _typeCounts.value = types

            // Get unit composition
            val composition = snippetDetector.getUnitComposition(force)
            _unitComposition.value = composition

            // Get top keywords and types (default limit)
            _topKeywords.value = snippetDetector.topKeywords(keywords)
            _topTypes.value = snippetDetector.topTypes(types)

            // Generate force summary
            val summary = summaryGenerator.generateSummary(force)
            _forceSummary.value = summary
        }
    }

    // Current values read directly, without collecting the flows
    fun getSnippets(): List<KeywordDetectedSnippet> = _snippets.value
    /**
     * Before any pass completes, these getters return the empty defaults the flows were created
     * with.
     */
    fun getTopKeywords(): List<Pair<String, Int>> = _topKeywords.value
    fun getTopTypes(): List<Pair<String, Int>> = _topTypes.value
    fun getUnitComposition(): Map<String, Int> = _unitComposition.value
    fun getForceSummary(): String = _forceSummary.value
}
