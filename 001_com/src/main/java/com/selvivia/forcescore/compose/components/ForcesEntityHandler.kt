package com.selvivia.forcescore.compose.components

import androidx.compose.runtime.staticCompositionLocalOf

import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.warhammer40k10e.W40k10eWeaponTraitResolver
import com.selvivia.forcesmodels.warhammer40k11e.W40k11eWeaponTraitResolver
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eWeaponTraitResolver

/**
 * Click handler for the entity rule keys that tokens link to.
 * `null` (the default) renders tokens inert.
 */
val LocalForcesEntityClickHandler =
    staticCompositionLocalOf<((String) -> Unit)?> { null }

/**
 * Keyword definition lookup (key → full trait sentence) used by keyword
 * bubbles; `null` when no resolver is provided.
 */
val LocalForcesKeywordResolver =
    staticCompositionLocalOf<((String) -> String?)?> { null }

/**
 * The resolver for [gameSystem]'s own weapon-trait set, or `null` when that
 * game system has none.
 */
fun weaponTraitKeywordResolverFor(gameSystem: GameSystem?): ((String) -> String?)? =
    when (gameSystem) {
        // A null or unlisted game system falls through to else and gets no resolver. Each branch
        // wraps its edition's resolver in a lambda, so callers get one function type.
        GameSystem.warhammer40k10thEdition ->
            { key -> W40k10eWeaponTraitResolver.resolve(key) }
        GameSystem.warhammer40k11thEdition ->
            { key -> W40k11eWeaponTraitResolver.resolve(key) }
        GameSystem.warhammerAgeOfSigmar4thEdition ->
            { key -> WAOS4eWeaponTraitResolver.resolve(key) }
        else -> null
    }

/**
 * Click handler for keywords recognized in prose; `null` leaves them
 * unlinked and inert.
 */
val LocalForcesKeywordClickHandler =
    staticCompositionLocalOf<((String) -> Unit)?> { null }
