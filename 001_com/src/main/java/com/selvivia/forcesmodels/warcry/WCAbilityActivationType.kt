package com.selvivia.forcesmodels.warcry

/**
 * Enum for different types of ability activations in Warcry
 */
enum class WCAbilityActivationType {
    DOUBLE,      // [Double]
    TRIPLE,      // [Triple]
    QUAD,        // [Quad]
    REACTION,    // [Reaction]
    /**
     * Gives empty display text and counts as not active.
     */
    NONE         // Standard ability with no special activation requirements
}
