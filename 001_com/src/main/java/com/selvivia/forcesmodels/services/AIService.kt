/*
 * Implements the shared AI operations by building a system prompt and a user message with
 * PromptGenerator and passing both to a per-operation hook. Roster summary, name generation and
 * unit analysis hooks are abstract, so every subclass must supply them along with testConnection.
 * Force notes, unit notes and game plan hooks default to throwing NotImplementedError, so those
 * features work only where a subclass overrides them. Each operation returns the hook's result
 * unchanged, including null.
 */
package com.selvivia.forcesmodels.services

import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.ai.PromptGenerator

abstract class AIService : AIServiceInterface {

    override suspend fun summarizeRoster(rosterXml: String, additionalContext: String?): String? {
        // Only null selects the default instruction. An empty string is passed through as the
        // context.
        val effectiveContext = additionalContext ?: "Provide a 2-5 sentence overview of the army build, focusing on its core strategy and key units. Mention stand out units, their most important abilities and weapons - have a section on potential synergies."

        val systemPrompt = PromptGenerator.getRosterSummarizationSystemPrompt(effectiveContext)
        val userMessage = PromptGenerator.getRosterSummarizationUserPrompt(rosterXml)

        return performRosterSummarization(systemPrompt, userMessage)
    }

    protected abstract suspend fun performRosterSummarization(systemPrompt: String, userMessage: String): String?

    override suspend fun generateUnitName(
        unitType: String,
        faction: String?,
        gameSystem: GameSystem?,
        additionalContext: String?
    ): String? {
        val systemPrompt = PromptGenerator.getNameGenerationSystemPrompt()
        val userMessage = PromptGenerator.getNameGenerationUserPrompt(unitType, faction, gameSystem, additionalContext)

        // Passes false explicitly rather than relying on the hook's null default.
        return performNameGeneration(systemPrompt, userMessage, false)
    }

    protected abstract suspend fun performNameGeneration(systemPrompt: String, userMessage: String, reasoning: Boolean? = null): String?

    override suspend fun analyzeUnit(
        unitData: String,
        gameSystem: String,
        additionalContext: String?
    ): String? {
        val systemPrompt = PromptGenerator.getUnitSummarizationSystemPrompt()
        // With a context present, PromptGenerator's user prompt is skipped and gameSystem is not
        // used. trimIndent runs after interpolation, so a context line with less indentation
        // lowers the common indent that is removed.
        val userMessage = if (additionalContext != null) {
            """
                $additionalContext
                
                Unit Data:
                $unitData
            """.trimIndent()
        } else {
            PromptGenerator.getUnitSummarizationUserPrompt(unitData, gameSystem)
        }

        return performUnitAnalysis(systemPrompt, userMessage)
    }

    protected abstract suspend fun performUnitAnalysis(systemPrompt: String, userMessage: String): String?

    /**
     * Perform game plan generation with specific prompts. The default throws;
     * services that support game plans override it.
     */
    open suspend fun performGamePlanGeneration(systemPrompt: String, userMessage: String): String? {
        // Nothing in this class calls this hook; callers invoke it directly.
        throw NotImplementedError("Game plan generation not implemented for this AI service")
    }

    override suspend fun generateForceNotes(
        faction: String?,
        gameSystem: String?,
        unitList: String
    ): String? {
        val systemPrompt = PromptGenerator.getForceNotesSystemPrompt()
        val userMessage = PromptGenerator.getForceNotesUserPrompt(faction, gameSystem, unitList)

        // Unless overridden, the hook throws NotImplementedError, which propagates to the caller
        // instead of returning null.
        return performForceNotesGeneration(systemPrompt, userMessage, false)
    }

    open suspend fun performForceNotesGeneration(
        systemPrompt: String,
        userMessage: String,
        reasoning: Boolean? = null
    ): String? {
        throw NotImplementedError("Force notes generation not implemented for this AI service")
    }

    override suspend fun generateUnitNotes(
        unitText: String,
        faction: String?,
        gameSystem: String?
    ): String? {
        val systemPrompt = PromptGenerator.getUnitNotesSystemPrompt()
        val userMessage = PromptGenerator.getUnitNotesUserPrompt(unitText, faction, gameSystem)

        // Same path as force notes: without an override, the exception escapes to the caller.
        return performUnitNotesGeneration(systemPrompt, userMessage, false)
    }

    open suspend fun performUnitNotesGeneration(
        systemPrompt: String,
        userMessage: String,
        reasoning: Boolean? = null
    ): String? {
        throw NotImplementedError("Unit notes generation not implemented for this AI service")
    }

}
