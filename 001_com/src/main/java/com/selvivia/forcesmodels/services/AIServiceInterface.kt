/*
 * Declares the suspend operations an AI backend offers, each returning nullable text. The default
 * argument values declared here also apply to implementations, because Kotlin does not allow
 * overrides to redeclare defaults.
 */
package com.selvivia.forcesmodels.services

import com.selvivia.forcesmodels.GameSystem

interface AIServiceInterface {

    suspend fun testConnection(): String?

    suspend fun summarizeRoster(rosterXml: String, additionalContext: String? = null): String?

    suspend fun generateUnitName(
        unitType: String,
        faction: String? = null,
        gameSystem: GameSystem? = null,
        additionalContext: String? = null
    ): String?

    suspend fun analyzeUnit(
        unitData: String,
        gameSystem: String,
        additionalContext: String? = null
    ): String?

    suspend fun generateForceNotes(
        faction: String? = null,
        gameSystem: String? = null,
        unitList: String
    ): String?

    suspend fun generateUnitNotes(
        unitText: String,
        faction: String? = null,
        gameSystem: String? = null
    ): String? {
        // AIService overrides this method, so only implementations that do not extend AIService
        // reach this default.
        throw NotImplementedError("Unit notes generation not implemented for this AI service")
    }
}
