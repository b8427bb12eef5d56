package com.selvivia.forcesmodels.missions

import com.selvivia.forcesmodels.network.DownloadProgress
import com.selvivia.forcesmodels.network.NetworkException
import com.selvivia.forcescore.repository.createHttpClient

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Network service for downloading mission data from Wahapedia
 * Supports Chapter Approved 2025-26 mission content
 */
class MissionsNetworkService {
    
    private val httpClient: HttpClient = createHttpClient()
    
    companion object {
        private const val CHAPTER_APPROVED_URL = "https://wahapedia.ru/wh40k10ed/the-rules/chapter-approved-2025-26/"
    }
    
    /**
     * Downloads all mission data from Wahapedia Chapter Approved 2025-26
     * Returns the content of the three CSV files parsed from the HTML page
     */
    suspend fun downloadAllData(): Triple<String, String, String> {
        val response = httpClient.get(CHAPTER_APPROVED_URL)
        val htmlContent = response.bodyAsText()
        // Deployment map rows come only from the fixed list, so they are the same whatever the
        // page contains. Only the primary mission descriptions depend on the HTML.
        return parseWahapediaHtml(htmlContent)
    }
    
    /**
     * Download with progress reporting
     */
    fun downloadWithProgress(type: MissionCsvType): Flow<DownloadProgress> = flow {
        emit(DownloadProgress.Starting)
        
        try {
            val content = when (type) {
                // Every type triggers its own full page request.
                MissionCsvType.DEPLOYMENT_MAPS -> downloadDeploymentMaps()
                MissionCsvType.PRIMARY_MISSIONS -> downloadPrimaryMissions()
                MissionCsvType.SECONDARY_MISSIONS -> downloadSecondaryMissions()
            }
            emit(DownloadProgress.Completed(content))
        } catch (e: Exception) {
            // Any exception is reported as a Failed emission instead of being thrown. A collector
            // sees Starting, then exactly one of Completed or Failed.
            emit(DownloadProgress.Failed(NetworkException("Download failed: ${e.message}")))
        }
    }
    
    /**
     * Downloads deployment maps CSV data
     * Returns CSV with headers: id|name|description|image_url|deployment_zones
     */
    suspend fun downloadDeploymentMaps(): String {
        val response = httpClient.get(CHAPTER_APPROVED_URL)
        val htmlContent = response.bodyAsText()
        // Each single-type download fetches and parses the whole page, then discards the other two
        // results.
        val (deploymentMaps, _, _) = parseWahapediaHtml(htmlContent)
        return deploymentMaps
    }
    
    /**
     * Downloads primary missions CSV data  
     * Returns CSV with headers: id|name|description|objectives|scoring_method|min_vp|max_vp|actions|special_rules
     */
    suspend fun downloadPrimaryMissions(): String {
        val response = httpClient.get(CHAPTER_APPROVED_URL)
        val htmlContent = response.bodyAsText()
        val (_, primaryMissions, _) = parseWahapediaHtml(htmlContent)
        return primaryMissions
    }
    
    /**
     * Downloads secondary missions CSV data
     * Returns CSV with headers: id|name|category|description|objectives|scoring_method|min_vp|max_vp|actions|restrictions|faction
     */
    suspend fun downloadSecondaryMissions(): String {
        val response = httpClient.get(CHAPTER_APPROVED_URL)
        val htmlContent = response.bodyAsText()
        val (_, _, secondaryMissions) = parseWahapediaHtml(htmlContent)
        return secondaryMissions
    }
    
    // Public method for manual scraping
    suspend fun scrapeFromHtml(): Triple<String, String, String> {
        val response = httpClient.get(CHAPTER_APPROVED_URL)
        val htmlContent = response.bodyAsText()
        return parseWahapediaHtml(htmlContent)
    }
    
    /**
     * Parse Wahapedia HTML content to extract mission data
     */
    private fun parseWahapediaHtml(html: String): Triple<String, String, String> {
        val deploymentMaps = mutableListOf<String>()
        val primaryMissions = mutableListOf<String>()
        val secondaryMissions = mutableListOf<String>()
        
        // Known primary mission names with fallback descriptions
        val knownMissions = listOf(
            "LINCHPIN" to "True victory is built upon a firm foundation. If you cannot hold the centre, then all else will crumble swiftly.",
            "BURDEN OF TRUST" to "Carry vital information or cargo to secure zones while preventing enemy acquisition.",
            "TAKE AND HOLD" to "Seize and control key battlefield objectives to dominate the field.",
            "TERRAFORM" to "Transform the battlefield to your advantage through strategic positioning.",
            "PURGE THE FOE" to "Eliminate enemy forces to secure victory through attrition.",
            "SCORCHED EARTH" to "Deny resources and strategic positions to the enemy.",
            "UNEXPLODED ORDNANCE" to "Navigate dangerous battlefield hazards while securing objectives.",
            "HIDDEN SUPPLIES" to "Locate and secure hidden caches of vital supplies.",
            "THE RITUAL" to "Complete or disrupt a powerful battlefield ritual.",
            "SUPPLY DROP" to "Secure vital supplies dropped onto the battlefield."
        )
        
        // Known deployment maps
        val knownDeploymentMaps = listOf(
            "Dawn of War" to "Standard deployment with forces on opposite long edges",
            "Hammer and Anvil" to "Forces deploy on opposite short edges",
            "Search and Destroy" to "Diagonal deployment zones",
            "Crucible of Battle" to "Hammer and Anvil variant with central objectives",
            "Sweeping Engagement" to "Dawn of War variant with spread objectives",
            "Tipping Point" to "Search and Destroy variant with contested center"
        )
        
        // Add deployment maps (simplified parsing)
        knownDeploymentMaps.forEachIndexed { index, (name, description) ->
            deploymentMaps.add("map_${index + 1}|$name|$description||")
        }
        
        // A description ends where the page's next mission or the secondary section begins
        val nextHeadings = knownMissions.map { it.first } + "Secondary Mission Cards"

        // Parse primary missions with actual descriptions from HTML
        knownMissions.forEachIndexed { index, (name, description) ->
            // Extract mission description from the HTML text following the mission name
            if (html.contains(name, ignoreCase = true)) {
                // The presence check and extractMissionDescription both ignore case, so a page that
                // has the name only in different casing still yields its text.
                val actualDescription = extractMissionDescription(html, name, nextHeadings)
                // Every row has 9 pipe fields to match the header, with objectives, actions and
                // special_rules left empty. For example:
                // "primary_1|LINCHPIN|<text>||Progressive|0|15||". Ids are 1-based in list order.
                primaryMissions.add("primary_${index + 1}|$name|${actualDescription.ifEmpty { description }}||Progressive|0|15||")
            } else {
                primaryMissions.add("primary_${index + 1}|$name|${description}||Progressive|0|15||")
            }
        }
        
        // The secondary mission section is located but not parsed
        extractSection(html, "Secondary Mission Cards", "")
        
        // Convert to pipe-separated format
        val deploymentMapsCsv = if (deploymentMaps.isNotEmpty()) {
            "id|name|description|image_url|deployment_zones\n" +
            deploymentMaps.joinToString("\n")
        } else {
            "id|name|description|image_url|deployment_zones\n"
        }
        
        // The header line is always present. With rows, the text has no trailing newline. The
        // empty branch ends with one.
        val primaryMissionsCsv = if (primaryMissions.isNotEmpty()) {
            "id|name|description|objectives|scoring_method|min_vp|max_vp|actions|special_rules\n" + 
            primaryMissions.joinToString("\n")
        } else {
            "id|name|description|objectives|scoring_method|min_vp|max_vp|actions|special_rules\n"
        }
        
        // Secondary missions consist of the header only
        val secondaryMissionsCsv = "id|name|category|description|objectives|scoring_method|min_vp|max_vp|actions|restrictions|faction\n"
        
        // Callers destructure this by position in the order deployment maps, primary missions,
        // secondary missions, so the order must not change.
        return Triple(deploymentMapsCsv, primaryMissionsCsv, secondaryMissionsCsv)
    }
    
    /**
     * Extract section from HTML between specific markers
     */
    private fun extractSection(html: String, startMarker: String, endMarker: String): String {
        val startIndex = html.indexOf(startMarker)
        if (startIndex == -1) {
            html.indexOf(startMarker, ignoreCase = true)
            return ""
        }
        
        // If no end marker, take rest of document
        val endIndex = if (endMarker.isNotEmpty()) html.indexOf(endMarker, startIndex) else -1
        // When there is no end marker, or it is not found after the start, the section runs to the
        // end of the document.
        return if (endIndex == -1) {
            html.substring(startIndex)
        } else {
            html.substring(startIndex, endIndex)
        }
    }
    
    /**
     * Extract mission description from HTML text following the mission name
     */
    private fun extractMissionDescription(html: String, missionName: String, nextHeadings: List<String>): String {
        // Find the mission name in HTML
        val missionIndex = html.indexOf(missionName, ignoreCase = true)
        // This default is returned on no match and again when the cleaned text is empty, so this
        // method never returns an empty string.
        if (missionIndex == -1) return "Control objectives to score victory points"
        
        // Get the next 20000 characters starting at the mission name
        val searchEnd = minOf(missionIndex + 20000, html.length)
        val section = html.substring(missionIndex, searchEnd)
        
        // Remove HTML tags and clean up, then take the text after the mission name up to the next
        // other mission's name or section heading, at most 10000 characters. A '|' would split the
        // pipe-separated row, so it becomes '/'.
        val text = section
            .replace(Regex("<[^>]+>"), " ")
            .replace(Regex("\\s+"), " ")
            .drop(missionName.length)
        val end = nextHeadings
            .filterNot { it.equals(missionName, ignoreCase = true) }
            .map { text.indexOf(it, ignoreCase = true) }
            .filter { it >= 0 }
            .fold(10000, ::minOf)
        val description = text.take(end).replace("|", "/").trim()
        
        return description.ifEmpty { "Control objectives to score victory points" }
    }
    
    /**
     * Extract scoring information from description
     */
    private fun extractScoringInfo(description: String): String {
        return when {
            description.contains("VP", ignoreCase = true) -> {
                val vpPattern = Regex("(\\d+)[-–]?(\\d+)?\\s*VP", RegexOption.IGNORE_CASE)
                vpPattern.find(description)?.value ?: "Progressive"
            }
            description.contains("progressive", ignoreCase = true) -> "Progressive"
            description.contains("end of", ignoreCase = true) -> "End of turn"
            else -> "Progressive"
        }
    }
    
    fun close() {
        httpClient.close()
    }
}
