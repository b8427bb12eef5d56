package com.selvivia.forcesmodels.warhammer40k

/**
 * BattleScribe selection *names* used for Detachment picks.
 */
object DetachmentSelectionNames {
  val ALL: Set<String> = setOf(
    "Detachment",
    "Detachments",
    "Detachment Choice"
  )

  /**
   * Null never matches, and matching is exact and case-sensitive, so "detachment" does not count.
   */
  fun matches(name: String?): Boolean = name != null && name in ALL
}
