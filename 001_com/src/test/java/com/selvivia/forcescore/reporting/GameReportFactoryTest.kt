/*
 * Checks that GameReportFactory turns a finished GameVO into a ReportGameDTO with the expected
 * serialized names and values, and that it returns null for games it must not report.
 */
package com.selvivia.forcescore.reporting

import com.selvivia.forcescore.appdatabase.games.GameVO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class GameReportFactoryTest {

    @Test
    fun playedGameBecomesTheReportPayload() {
        val game = GameVO(
            gameSystem = "warhammer40k11thEdition",
            status = "PLAYED",
            outcome = "WIN",
            myScore = 82,
            opponentScore = 64,
            opponentFaction = "Necrons",
            playedAt = 1_700_000_000_999,
            pointsLimit = 2000,
            reportId = "report-1",
        )
        val dto = GameReportFactory.makeReport(game, "reporter-1", "device-1", scoreTracked = true, armyName = "Waaagh")!!
        // The JSON is built with the DTO's own serializer, so the asserted keys pin its serial
        // names.
        val json = Json.encodeToJsonElement(ReportGameDTO.serializer(), dto).jsonObject

        assertEquals("reporter-1", json["reporteruuid"]?.jsonPrimitive?.content)
        assertEquals("win", json["result"]?.jsonPrimitive?.content)
        // The .999 of the millisecond timestamp is dropped, so the ISO-8601 text ends in whole
        // seconds.
        assertEquals("2023-11-14T22:13:20Z", json["datePlayed"]?.jsonPrimitive?.content)
        assertEquals("report-1", json["clientReportId"]?.jsonPrimitive?.content)
        assertEquals("Waaagh", json["armyName"]?.jsonPrimitive?.content)
        // All metadata values are strings, the points limit and the scoreTracked flag included.
        assertEquals(mapOf("reportSchema" to "1", "pointsLimit" to "2000", "scoreTracked" to "true"), dto.metadata)

        // Unfinished games and unknown systems are never reported.
        assertNull(GameReportFactory.makeReport(game.copy(outcome = "UNFINISHED"), "reporter-1", null))
        // Both calls leave scoreTracked and armyName at their defaults.
        assertNull(GameReportFactory.makeReport(game.copy(gameSystem = "chess"), "reporter-1", null))
    }
}
