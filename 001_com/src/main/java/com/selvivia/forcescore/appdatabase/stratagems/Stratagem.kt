package com.selvivia.forcescore.appdatabase.stratagems

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlin.time.Clock

/**
 * Main stratagem entity - represents a single stratagem card.
 */
@Entity(
    tableName = "stratagems",
    indices = [
        Index(value = ["mappedFactionId"]),  // Foreign key for faction queries
        Index(value = ["factionPrefix"]),     // Prefix for direct faction matching
        Index(value = ["phase"]),             // Phase filter
        Index(value = ["type"]),              // Type filter
        Index(value = ["cpCost"])             // CP cost filter
    ],
    foreignKeys = [
        ForeignKey(
            entity = Faction::class,
            parentColumns = ["id"],
            childColumns = ["mappedFactionId"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
/**
 * Cascade delete removes a faction's stratagems with it; rows whose mappedFactionId is null are
 * not checked against the faction table. lastUpdated defaults to the moment the object is built.
 */
data class Stratagem(
    /**
     * Unique ID from CSV.
     */
    @PrimaryKey
    val id: String,
    
    /**
     * Raw faction ID from CSV.
     */
    val factionId: String,
    
    /**
     * Faction prefix extracted from the raw faction ID.
     */
    val factionPrefix: String,
    
    /**
     * Mapped faction ID to match our Faction table.
     * Null if no mapping exists.
     */
    val mappedFactionId: String?,
    
    /**
     * Stratagem name.
     */
    val name: String,
    
    /**
     * Type string from CSV.
     */
    val type: String,
    
    /**
     * CP cost to use this stratagem (0 if the CSV value isn't a number).
     */
    val cpCost: Int,
    
    /**
     * Legend/subtitle text.
     */
    val legend: String,
    
    /**
     * Turn when stratagem can be used.
     */
    val turn: String,
    
    /**
     * Phase when stratagem can be used.
     */
    val phase: String,
    
    /**
     * Detachment this stratagem belongs to (null if not tied to one).
     */
    val detachment: String?,
    
    /**
     * Full HTML description from CSV (preserves formatting).
     */
    val descriptionHtml: String,
    
    /**
     * Plain text description (HTML stripped for search).
     */
    val descriptionPlain: String,
    
    /**
     * Parsed "WHEN" section from description (optional).
     */
    val whenText: String?,
    
    /**
     * Parsed "TARGET" section from description (optional).
     */
    val targetText: String?,
    
    /**
     * Parsed "EFFECT" section from description.
     */
    val effectText: String?,
    
    /**
     * Parsed "RESTRICTIONS" section from description (optional).
     */
    val restrictionsText: String?,
    
    /**
     * Timestamp of last database update.
     */
    val lastUpdated: Long = Clock.System.now().toEpochMilliseconds(),
    
    /**
     * Version of the data source.
     */
    val version: String? = null,
    
    /**
     * Lowercase searchable text combining the main fields (for fast filtering).
     */
    val searchText: String
) {
    /**
     * Get the stratagem type as an enum.
     */
    fun getStratagemType(): StratagemType = StratagemType.fromString(type)
    
    /**
     * Check if this stratagem matches a search query.
     */
    fun matches(searchQuery: String): Boolean {
        // searchText is already lowercase, but the query may not be; an empty query matches every
        // stratagem.
        return searchText.contains(searchQuery, ignoreCase = true)
    }
    
    /**
     * Check if this stratagem is available for a given detachment.
     */
    fun isAvailable(forDetachment: String?): Boolean {
        // A null or empty detachment makes the stratagem available to every detachment; otherwise
        // the names must match exactly, case included, and a null request matches none of them.
        return detachment.isNullOrEmpty() || forDetachment == detachment
    }
    
    /**
     * Builds rows from raw CSV strings; each lazy parser section is computed once and reused for
     * the plain text and the search text.
     */
    companion object {
        /**
         * Create a Stratagem from CSV data.
         * Automatically parses HTML description and creates search text.
         */
        fun fromCsvData(
            id: String,
            factionId: String,
            name: String,
            type: String,
            cpCost: String,
            legend: String,
            turn: String,
            phase: String,
            detachment: String?,
            descriptionHtml: String
        ): Stratagem {
            // An unmapped prefix yields a null mappedFactionId, which the foreign key allows.
            val factionPrefix = Faction.extractPrefix(factionId)
            val mappedFactionId = FactionMapping.getFactionIdForPrefix(factionPrefix)
            
            // Parse HTML description
            val parser = HtmlDescriptionParser(descriptionHtml)
            
            // Create search text
            val searchText = listOf(
                name,
                type,
                phase,
                turn,
                detachment ?: "",
                parser.plainText,
                legend
            ).joinToString(" ").lowercase()
            
            // Non-numeric costs become 0 ("2" gives 2, "" gives 0), and an empty detachment is
            // stored as null so isAvailable and queries see one form for general stratagems.
            return Stratagem(
                id = id,
                factionId = factionId,
                factionPrefix = factionPrefix,
                mappedFactionId = mappedFactionId,
                name = name,
                type = type,
                cpCost = cpCost.toIntOrNull() ?: 0,
                legend = legend,
                turn = turn,
                phase = phase,
                detachment = detachment?.takeIf { it.isNotEmpty() },
                descriptionHtml = descriptionHtml,
                descriptionPlain = parser.plainText,
                whenText = parser.whenText,
                targetText = parser.targetText,
                effectText = parser.effectText,
                restrictionsText = parser.restrictionsText,
                searchText = searchText
            )
        }
    }
}
