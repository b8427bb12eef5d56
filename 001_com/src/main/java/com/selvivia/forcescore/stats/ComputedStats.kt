/*
 * Holds one serializable snapshot of aggregate statistics: roster, faction, unit, points, weapon,
 * detachment and game-result figures, mostly as RankedEntry lists or String-keyed maps of them,
 * stamped with lastComputedAt.
 */
package com.selvivia.forcescore.stats

import kotlinx.serialization.Serializable

/**
 * Only lastComputedAt lacks a default, so a snapshot can be built with just a timestamp, and
 * kotlinx.serialization can decode input that omits any other field.
 */
@Serializable
data class ComputedStats(
  val lastComputedAt: Long,
  val totalRosterCount: Int = 0,
  val rostersByGameSystem: List<RankedEntry> = emptyList(),
  val favouriteFaction: String? = null,
  val topFactions: List<RankedEntry> = emptyList(),
  val topUnits: List<RankedEntry> = emptyList(),
  val totalPointsBuilt: Long = 0L,
  val pointsByBattlefieldRole: Map<String, List<RankedEntry>> = emptyMap(),
  val topWeaponsByGameSystem: Map<String, List<RankedEntry>> = emptyMap(),
  val mostUsedDetachments: List<RankedEntry> = emptyList(),
  val fullUnitLeaderboard: List<RankedEntry> = emptyList(),
  val pointsByGameSystem: List<RankedEntry> = emptyList(),
  val monthlyTrends: List<RankedEntry> = emptyList(),
  val gamesPlayed: Int = 0,
  val gameWins: Int = 0,
  val gameLosses: Int = 0,
  val gameDraws: Int = 0,
  val winRateByGameSystem: List<RankedEntry> = emptyList(),
)
