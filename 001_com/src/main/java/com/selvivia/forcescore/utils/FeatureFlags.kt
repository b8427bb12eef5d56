/*
 * Holds one shared set of fixed true/false feature switches; each is a read-only val set to a
 * literal, so turning a feature on or off means editing that literal here and rebuilding.
 */
package com.selvivia.forcescore.utils

// Compile-time switches for enabling app features.
object FeatureFlags {
  val prerelease: Boolean = false

  val recentRosters = true
  val recentRostersShimmer: Boolean = false

  val enableForceNotes = true

  val gamePlans: Boolean = false

  val personalStats: Boolean = false

  val enableAISettings: Boolean = true

  val dynamicBackgrounds: Boolean = true

  val linkedThemeColors = false

  val darkMode = false

  val mathhammer: Boolean = true

  val unitNameGenerators: Boolean = true

  val repositoryUpdateAlerts: Boolean = false

  val keywordHighlighting = false

  val meta: Boolean = true

  val unitSynergies: Boolean = false

  val enableWarhammer40k11thEdition: Boolean = false
}
