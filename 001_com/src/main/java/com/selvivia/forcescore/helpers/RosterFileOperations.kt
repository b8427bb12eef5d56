package com.selvivia.forcescore.helpers

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.utils.UUIDGenerator

/**
 * Helpers for roster file operations (filename generation, validation, etc.)
 */
object RosterFileOperations {
    
    /**
     * Generates a unique ID for objects in the roster.
     */
    private fun generateId(): String {
        return UUIDGenerator.generateId()
    }
    
    /**
     * Generates a safe filename from a roster name by:
     * - Sanitizing invalid characters
     * - Adding proper extension (.ros)
     */
    fun generateSafeFilename(rosterName: String, extension: String = "ros"): String {
        val safeName = rosterName
            .replace("/", "-")
            .replace("\\", "-")
            .replace(":", "-")
            .replace("*", "-")
            .replace("?", "-")
            .replace("\"", "-")
            .replace("<", "-")
            .replace(">", "-")
            .replace("|", "-")
            .trim()
        
        // Trimming runs after replacement, so a name of only spaces yields "roster.ros".
        return if (safeName.isEmpty()) "roster.$extension" else "$safeName.$extension"
    }

    /**
     * Produces a human-friendly display name for a roster:
     * - Prefer rosterName if present and not blank
     * - Fallback to fileName without extension
     * - Final fallback: "Roster"
     */
    fun displayName(rosterName: String?, fileName: String?): String {
        rosterName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // Only the last extension is cut: "a.b.ros" gives "a.b". A name without a dot is kept
        // whole.
        fileName?.substringBeforeLast('.')?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return "Roster"
    }
    
    /**
     * Generates a unique filename if the base name already exists.
     * Appends a number if needed to make the filename unique.
     */
    fun generateUniqueFilename(
        baseName: String,
        extension: String = "ros",
        fileExists: (String) -> Boolean
    ): String {
        // An empty extension makes generateSafeFilename return "name." or "roster.", so the
        // trailing dot is stripped here. A blank name therefore becomes "roster".
        val safeBaseName = generateSafeFilename(baseName, "").removeSuffix(".")
        var filename = "$safeBaseName.$extension"
        
        var counter = 1
        while (fileExists(filename)) {
            // Numbering starts at 1: if "Army.ros" exists, try "Army 1.ros", then "Army 2.ros",
            // and so on.
            filename = "$safeBaseName $counter.$extension"
            counter++
        }
        
        return filename
    }
    
    /**
     * Validates that a roster has minimum required fields for saving.
     */
    fun validateRosterForSaving(roster: RosterVO): String? {
        // Checks run in order, and only the first failure message is returned.
        if (roster.name.isBlank()) {
            return "Roster name cannot be empty"
        }
        if (roster.forces.isNullOrEmpty()) {
            return "Roster must contain at least one force"
        }
        if (roster.gameSystemId.isNullOrBlank()) {
            return "Roster must have a game system"
        }
        return null // Valid
    }
    
    /**
     * Prepares a roster for saving by ensuring it has required fields.
     */
    fun prepareRosterForSaving(roster: RosterVO): RosterVO {
        // This is the same instance, not a copy: the passed roster is changed in place and
        // returned.
        val updatedRoster = roster
        
        if (updatedRoster.id.isNullOrBlank()) {
            updatedRoster.id = generateId()
        }
        
        if (updatedRoster.name.isBlank()) {
            updatedRoster.name = "New Roster"
        }
        
        if (updatedRoster.battleScribeVersion.isNullOrBlank()) {
            updatedRoster.battleScribeVersion = "2.03"
        }
        
        if (updatedRoster.generatedBy.isNullOrBlank()) {
            updatedRoster.generatedBy = "Forces"
        }
        
        return updatedRoster
    }
}
