/*
 * Wraps a single AbilitiesLayout value as an immutable layout setting, with one shared preset per
 * non-default value and a lookup that turns a type string into a preset.
 */
package com.selvivia.forcescore.compose.theme

import androidx.compose.runtime.Immutable

@Immutable
data class ForcesExtendedLayout(
    val abilitiesLayout: AbilitiesLayout = AbilitiesLayout.Default
) {
    enum class AbilitiesLayout {
        Default,
        Warhammer40k10thEdition,
        Warhammer40k11thEdition,
        WarhammerAgeOfSigmar4thEdition
    }

    companion object {
        val warhammer40k10thEditionLayout = ForcesExtendedLayout(AbilitiesLayout.Warhammer40k10thEdition)

        val warhammer40k11thEditionLayout = ForcesExtendedLayout(AbilitiesLayout.Warhammer40k11thEdition)

        val warhammerAgeOfSigmar4thEditionLayout = ForcesExtendedLayout(AbilitiesLayout.WarhammerAgeOfSigmar4thEdition)

        /**
         * Matches the exact, case-sensitive string to a shared preset; null or an unmatched string
         * such as "Warhammer40k10thEdition" returns a new Default layout on each call.
         */
        fun forThemeLayoutType(type: String?): ForcesExtendedLayout {
            return when (type) {
                "warhammer40k11thEdition" -> warhammer40k11thEditionLayout
                "warhammer40k10thEdition" -> warhammer40k10thEditionLayout
                "warhammerAgeOfSigmar4thEdition" -> warhammerAgeOfSigmar4thEditionLayout
                else -> ForcesExtendedLayout()
            }
        }
    }
}
