package com.selvivia.forcescore.reporting

import com.selvivia.forcescore.appdatabase.games.GameOutcome
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcesmodels.GameSystem
import kotlin.time.Instant

/**
 * Pure transform from a tracked [GameVO] (plus player identity) to the
 * [ReportGameDTO] that is reported.
 *
 * Returns null for [GameOutcome.UNFINISHED] games, and for games whose stored
 * system name matches no [GameSystem]. The outcome guard runs before the
 * system-name lookup.
 *
 * Only the `GameSystem.reportedName()` form is put in the report, never the
 * raw `.name`.
 */
object GameReportFactory {
    private const val REPORT_SCHEMA_VERSION = "1"

    /**
     * @param scoreTracked whether score fields were tracked for the game;
     *   written as the `"scoreTracked"` metadata value.
     */
    fun makeReport(
        game: GameVO,
        reporterId: String,
        deviceId: String?,
        scoreTracked: Boolean = false,
        armyName: String? = null,
    ): ReportGameDTO? {
        val outcome = GameOutcome.fromDb(game.outcome)
        val result = when (outcome) {
            GameOutcome.WIN -> "win"
            GameOutcome.LOSS -> "loss"
            GameOutcome.DRAW -> "draw"
            GameOutcome.UNFINISHED -> return null
        }

        // Exact, case-sensitive match on the enum constant name; renaming a constant makes games
        // stored under the old name unreportable.
        val system = GameSystem.entries.firstOrNull { it.name == game.gameSystem } ?: return null

        // playedAt is cut to whole seconds by integer division: 1_234_567 ms becomes 1_234 s,
        // dropping 567 ms.
        return ReportGameDTO(
            reporteruuid = reporterId,
            deviceid = deviceId,
            gameSystemName = system.reportedName(),
            result = result,
            opponentFaction = game.opponentFaction?.takeIf { it.isNotBlank() },
            myScore = game.myScore,
            opponentScore = game.opponentScore,
            datePlayed = game.playedAt?.let { isoSeconds(it) },
            metadata = metadataFor(game, scoreTracked),
            clientReportId = game.reportId,
            armyName = armyName?.takeIf { it.isNotBlank() },
        )
    }

    /** Epoch millis -> ISO 8601 UTC at whole-second precision. */
    private fun isoSeconds(epochMillis: Long): String =
        Instant.fromEpochSeconds(epochMillis / 1000).toString()

    /**
     * reportSchema and scoreTracked are always written; the other keys appear only when they have
     * a value.
     */
    private fun metadataFor(game: GameVO, scoreTracked: Boolean): Map<String, String> = buildMap {
        put("reportSchema", REPORT_SCHEMA_VERSION)
        // Blank strings are dropped like null, so a missing key covers both.
        game.missionName?.takeIf { it.isNotBlank() }?.let { put("missionName", it) }
        // Map values are strings, so 2000 is written as "2000".
        game.pointsLimit?.let { put("pointsLimit", it.toString()) }
        game.myForceDisposition?.takeIf { it.isNotBlank() }?.let { put("myForceDisposition", it) }
        game.opponentForceDisposition?.takeIf { it.isNotBlank() }
            ?.let { put("opponentForceDisposition", it) }
        put("scoreTracked", scoreTracked.toString())
    }
}
