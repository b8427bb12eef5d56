/*
 * Summarizes the current meta from per-faction army counts: from drops factions with no armies,
 * totals the rest, keeps the largest few and scores diversity by Shannon entropy. The band and the
 * display label are recomputed on each read from the stored score and total.
 */
package com.selvivia.forcescore.meta.models

import kotlin.math.log2
import kotlin.math.roundToInt

data class MetaOverviewStats(
    val topFactions: List<FactionSlice>,
    val totalArmies: Int,
    val factionCount: Int,
    /** 0..100; see [MetaDiversityBand.forScore]. */
    val diversityScore: Int,
) {
    val diversityBand: MetaDiversityBand get() = MetaDiversityBand.forScore(diversityScore)

    /** Short label for headers ("< 50" for small totals, thousands as e.g. "1.2k"). */
    val totalArmiesDisplay: String get() = formatArmyCount(totalArmies)

    companion object {
        /** Normalizes Shannon entropy against an even split across this many factions. */
        private const val REFERENCE_FACTION_COUNT = 5

        fun formatArmyCount(count: Int): String {
            if (count < 50) return "< 50"
            if (count > 1_000) {
                // Rounds to the nearest hundred before splitting, so 1250 gives 1300 and "1.3k",
                // and 1049 gives 1000 and "1k". A count of exactly 1000 skips this branch and
                // prints "1000".
                val rounded = ((count + 50) / 100) * 100
                val thousands = rounded / 1000
                val tenths = (rounded % 1000) / 100
                return if (tenths == 0) {
                    "${thousands}k"
                } else {
                    "$thousands.${tenths}k"
                }
            }
            return count.toString()
        }

        fun from(slices: List<FactionSlice>, topCount: Int = 3): MetaOverviewStats {
            // Only factions with at least one army count towards the meta.
            val played = slices.filter { it.armies > 0 }
            val total = played.sumOf { it.armies }
            // The sort is stable, so factions with equal counts keep their input order.
            val top = played.sortedByDescending { it.armies }.take(topCount)
            return MetaOverviewStats(
                topFactions = top,
                totalArmies = total,
                factionCount = played.size,
                diversityScore = diversityScore(played),
            )
        }

        fun diversityScore(slices: List<FactionSlice>): Int {
            val played = slices.filter { it.armies > 0 }
            // With no played factions or only one, the score is 0.
            if (played.size <= 1) return 0
            val total = played.sumOf { it.armies }.toDouble()
            if (total <= 0.0) return 0
            var entropy = 0.0
            played.forEach { s ->
                val p = s.armies / total
                if (p > 0.0) entropy -= p * log2(p)
            }
            val maxH = log2(REFERENCE_FACTION_COUNT.toDouble())
            if (maxH <= 0.0) return 0
            // Two equal factions give 1 bit of entropy over log2(5) ≈ 2.32, so the score is 43.
            // More than five evenly spread factions can exceed 100, and coerceIn caps the score at
            // 100.
            return (entropy / maxH * 100).roundToInt().coerceIn(0, 100)
        }
    }
}
