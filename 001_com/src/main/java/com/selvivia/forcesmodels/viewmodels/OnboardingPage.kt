package com.selvivia.forcesmodels.viewmodels

/**
 * Onboarding page steps — ordered for presentation flow.
 */
enum class OnboardingPage {
    /**
     * Declaration order is the presentation order, so reordering changes the flow.
     */
    WELCOME,
    COMPOSE,
    CORE_FEATURES,
    EXPERIMENTAL,
    GAME_TRACKING,
    GAME_SYSTEM_PICKER,
    GET_STARTED
}
