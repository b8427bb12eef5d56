package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.viewmodels.GameSystemCatalog

/**
 * List order sets the order of supported games. Tint colours are ARGB with full alpha, so
 * 0xFF1565C0 is opaque.
 */
private val ONBOARDING_GAMES = listOf(
    OnboardingGamePresentation("wh40k-11e", "Warhammer 40,000", "11th Edition", "2026", "Sci-Fi Warfare", "w40k", 0xFF1565C0),
    OnboardingGamePresentation("age-of-sigmar-4th", "Age of Sigmar", "4th Edition", "2024", "Fantasy Battles", "aos", 0xFF6A4C93),
    OnboardingGamePresentation("wh40k-killteam", "Kill Team", "3rd Edition", "2024", "Skirmish Combat", "killteam", 0xFFE65100),
    OnboardingGamePresentation("horus-heresy-3rd-edition", "The Horus Heresy", "3rd Edition", "2025", "30k Warfare", "horus", 0xFF424242),
    OnboardingGamePresentation("middle-earth-v2-War-of-the-Rohirrim", "Middle-earth", "War of the Rohirrim", "2024", "Fantasy Skirmish", "mesbg", 0xFF2E7D32),
    OnboardingGamePresentation("the-old-world", "Old World", "1st Edition", "2024", "Rank & File", "oldworld", 0xFF5D4037),
    OnboardingGamePresentation("warhammer-age-of-sigmar-warcry", "Warcry", null, "2019", "Skirmish Combat", "aos", 0xFF8D6E63),
    OnboardingGamePresentation("TrenchCrusade", "Trench Crusade", null, "2024", "Grimdark Skirmish", "trenchcrusade", 0xFF7F1D1D),
    OnboardingGamePresentation("starcraftTMG-NR", "Starcraft", "The Miniature Game", "2024", "Sci-Fi Skirmish", "starcraft", 0xFF0E7490)
)

internal fun buildSupportedGames(): List<SupportedGame> {
    // If the catalog repeats an id, associateBy keeps the last entry.
    val availableById = GameSystemCatalog.available.associateBy { it.id }
    // Games missing from the catalog are dropped, so the result may be shorter or empty.
    // repositoryId and gameSystemId come from the catalog entry.
    return ONBOARDING_GAMES.mapNotNull { presentation ->
        availableById[presentation.repositoryId]?.let { info ->
            SupportedGame(
                repositoryId = info.id,
                gameSystemId = info.gameSystem,
                name = presentation.name,
                edition = presentation.edition,
                year = presentation.year,
                style = presentation.style,
                iconName = presentation.iconName,
                tintColor = presentation.tintColor
            )
        }
    }
}
