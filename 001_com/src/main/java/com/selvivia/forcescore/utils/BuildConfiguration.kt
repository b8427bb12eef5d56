package com.selvivia.forcescore.utils

object BuildConfiguration {
    /**
     * Setters are private and nothing here assigns them, so these flags keep their declared
     * values.
     */
    var prerelease = false
        private set

    // Various features that are available on a per-build basis

    // Shimmering effect for the Recent Rosters section
    var recentRostersShimmer = false
        private set

    // Alert icons and workflows for repositories with updates available
    var repositoryUpdateAlerts = false
        private set

    val linkedThemeColors = true
    val gamePlans = true
}
