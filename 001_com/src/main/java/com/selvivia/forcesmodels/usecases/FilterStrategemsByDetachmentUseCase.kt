package com.selvivia.forcesmodels.usecases

import com.selvivia.forcesmodels.repository.StrategemRepository
import com.selvivia.forcesmodels.stratagems.StratagemData

/**
 * Use case for filtering stratagems by detachment
 */
class FilterStrategemsByDetachmentUseCase(private val repository: StrategemRepository = StrategemRepository()) {

  /**
   * Filter stratagems to only show those from the selected detachment
   * @param stratagems All stratagems for the army
   * @param detachment The selected detachment name (e.g., "Kill Team")
   * @param includeCore Whether to include core stratagems (CORE prefix)
   * @return Filtered list of stratagems
   */
  operator fun invoke(
    stratagems: List<StratagemData>,
    detachment: String,
    includeCore: Boolean = false
  ): List<StratagemData> {
    // Core stratagems never pass by detachment match; they are kept only when includeCore is true.
    return stratagems.filter { stratagem ->
      val isCore = stratagem.factionPrefix == "CORE"
      // Case-insensitive substring match on detachment or legend, so a partial name such as "Kill"
      // also matches "Kill Team".
      val matchesDetachment = stratagem.detachment?.contains(detachment, ignoreCase = true) == true ||
          stratagem.legend.contains(detachment, ignoreCase = true)

      // Include if it matches the detachment OR (if includeCore is true) if it's a core stratagem
      (isCore && includeCore) || (!isCore && matchesDetachment)
    }
  }

  /**
   * Get a list of unique detachment names from the stratagems
   * @param stratagems All stratagems for the army
   * @return Set of detachment names
   */
  fun getAvailableDetachments(stratagems: List<StratagemData>): Set<String> {
    // Null and empty names are dropped, and duplicates collapse only on exact, case-sensitive
    // equality.
    return stratagems
      .mapNotNull { it.detachment }
      .filter { it.isNotEmpty() }
      .toSet()
  }

  /**
   * Group stratagems by detachment for display
   * @param stratagems All stratagems for the army
   * @return Map of detachment name to list of stratagems
   */
  fun groupByDetachment(stratagems: List<StratagemData>): Map<String, List<StratagemData>> {
    return stratagems.groupBy { stratagem ->
      when {
        // The CORE check comes first, so a core stratagem that also names a detachment is grouped
        // under "Core Stratagems".
        stratagem.factionPrefix == "CORE" -> "Core Stratagems"
        stratagem.detachment.isNullOrEmpty() -> "Other"
        else -> stratagem.detachment
      }
    }
  }

  /**
   * Filter stratagems by multiple detachments
   * @param stratagems All stratagems for the army
   * @param detachments List of selected detachment names
   * @param includeCore Whether to include core stratagems
   * @return Filtered list of stratagems
   */
  fun filterByMultipleDetachments(
    stratagems: List<StratagemData>,
    detachments: List<String>,
    includeCore: Boolean = true
  ): List<StratagemData> {
    // Any over an empty list is false, so the general filter would give the same result; this only
    // skips the per-item scan.
    if (detachments.isEmpty()) {
      return if (includeCore) {
        stratagems.filter { it.factionPrefix == "CORE" }
      } else {
        emptyList()
      }
    }

    return stratagems.filter { stratagem ->
      val isCore = stratagem.factionPrefix == "CORE"

      if (isCore) {
        includeCore
      } else {
        detachments.any { detachment ->
          stratagem.detachment?.contains(detachment, ignoreCase = true) == true ||
              stratagem.legend.contains(detachment, ignoreCase = true)
        }
      }
    }
  }
}
