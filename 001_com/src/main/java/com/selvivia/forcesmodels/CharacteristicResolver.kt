package com.selvivia.forcesmodels

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.ModifierEvaluator

/**
 * Resolves a profile characteristic value for a target selection, applying
 * any modifiers.
 *
 * Resolution is delegated to [ModifierEvaluator.resolveProfileCharacteristic].
 * Non-empty results are cached per-resolver instance.
 */
class CharacteristicResolver(
    val rootSelection: SelectionVO,
    val resources: RosterEditingResources,
    val rosterContext: RosterVO? = null,
    val force: ForceVO? = null
) {
    private val evaluator = ModifierEvaluator()
    /**
     * Entries are never evicted, so a value stays as first resolved for this instance's lifetime.
     */
    private val cache = mutableMapOf<CacheKey, String>()

    /**
     * Resolves a single characteristic, or null when the characteristic id is
     * empty or resolution yields an empty value.
     */
    fun resolveOrNull(
        targetSelection: SelectionVO,
        profileTypeName: String,
        characteristicTypeId: String,
        targetProfile: ProfileVO? = null
    ): String? {
        // An empty id returns null before any cache lookup or evaluation.
        if (characteristicTypeId.isEmpty()) return null
        // The profile id is part of the key, so one characteristic is cached separately per
        // profile; a null profile is its own key.
        val key = CacheKey(targetSelection.id, profileTypeName, characteristicTypeId, targetProfile?.id)
        cache[key]?.let { return it }

        val resolved = evaluator.resolveProfileCharacteristic(
            rootSelection = rootSelection,
            profileTypeName = profileTypeName,
            characteristicTypeId = characteristicTypeId,
            resources = resources,
            rosterContext = rosterContext,
            force = force,
            targetSelection = targetSelection,
            targetProfile = targetProfile
        )
        // Empty results are not cached, so they are evaluated again on every call.
        if (resolved.isEmpty()) return null
        cache[key] = resolved
        return resolved
    }

    /**
     * Returns [fallback] when modifier resolution produces no value.
     */
    fun resolveOr(
        targetSelection: SelectionVO,
        profileTypeName: String,
        characteristicTypeId: String,
        fallback: String,
        targetProfile: ProfileVO? = null
    ): String = resolveOrNull(targetSelection, profileTypeName, characteristicTypeId, targetProfile) ?: fallback

    /**
     * A data class gives equality and hashing over all four fields, which map lookup relies on.
     */
    private data class CacheKey(
        val targetId: String,
        val profileTypeName: String,
        val characteristicTypeId: String,
        val profileId: String?
    )
}
