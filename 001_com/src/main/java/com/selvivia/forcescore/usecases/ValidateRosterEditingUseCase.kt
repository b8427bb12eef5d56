/*
 * Decides whether roster editing may proceed for a game system and repository, returning a sealed
 * Result that names the first failed check or Success.
 */
package com.selvivia.forcescore.usecases

import com.selvivia.forcesmodels.GameSystem

class ValidateRosterEditingUseCase {
    sealed class Result {
        data object Success : Result()
        data class UnsupportedGameSystem(val gameSystem: GameSystem) : Result()
        data class MissingRepository(
            val repositoryId: String,
            val gameSystem: GameSystem
        ) : Result()
    }

    fun execute(
        gameSystem: GameSystem,
        repositoryId: String,
        availableRepositories: List<String>
    ): Result {
        if (!gameSystem.isComposingSupported()) {
            return Result.UnsupportedGameSystem(gameSystem)
        }
        // Runs only after the game-system check passes, so an unsupported system is reported even
        // if its repository is also missing.
        if (!availableRepositories.contains(repositoryId)) {
            return Result.MissingRepository(repositoryId, gameSystem)
        }
        return Result.Success
    }
}
