/*
 * Runs a local HttpServer with two routes to check the two-step submit of
 * DataIssueReportingService. First comes a POST of the issue as JSON, whose 201 answer holds an id
 * and an uploadUrl. Then comes a PUT of the roster bytes to that URL. Each request body is
 * recorded, so the tests can check the JSON fields sent and that nothing was uploaded when
 * creation was refused. createStatus lets a test change the create answer before submitting.
 */
package com.selvivia.forcescore.reporting

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class DataIssueReportingServiceTest {

    private lateinit var server: HttpServer
    private val posted = mutableListOf<JsonObject>()
    private val uploaded = mutableListOf<String>()
    private var createStatus = 201
    /**
     * A getter, because the port is chosen by the system when startServer binds port 0.
     */
    private val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    private val identity = object : ReportingIdentityProvider {
        override fun reporterId() = "reporter-1"
        override fun deviceId() = "device-1"
    }

    private val report = DataIssueReport(
        category = DataIssueCategory.WRONG_POINTS,
        details = "  Boyz cost 90, not 80  ",
        context = DataIssueContextDTO(gameSystemName = "Warhammer 40,000", catalogueName = "Orks", selectionPath = listOf("Boyz")),
        rosterBytes = "<roster/>".encodeToByteArray(),
        rosterFilename = "orks.ros",
    )

    @BeforeTest
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/data-issues") { exchange ->
            posted += Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            // The uploadUrl points back at this server's /upload route, so the second step can be
            // observed.
            val body = """{"id":"issue-7","uploadUrl":"$baseUrl/upload/7"}""".encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // A length of -1 tells HttpServer that no body follows, so every status other than 201
            // is answered with headers only.
            exchange.sendResponseHeaders(createStatus, if (createStatus == 201) body.size.toLong() else -1)
            if (createStatus == 201) exchange.responseBody.write(body)
            exchange.close()
        }
        server.createContext("/upload") { exchange ->
            uploaded += exchange.requestMethod + " " + exchange.requestBody.readBytes().decodeToString()
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    @AfterTest
    fun stopServer() = server.stop(0)

    @Test
    fun submitsTheIssueThenUploadsTheRoster(): Unit = runBlocking {
        // getOrThrow makes a failure in either step end the test with its exception.
        val submitted = DataIssueReportingService(baseUrl = baseUrl).submit(report, identity, "desktop").getOrThrow()

        assertEquals(DataIssueSubmitted("issue-7", attachmentUploaded = true), submitted)
        val sent = posted.single()
        assertEquals("reporter-1", sent["reporterId"]?.jsonPrimitive?.content)
        assertEquals("wrong_points", sent["category"]?.jsonPrimitive?.content)
        // The details arrive with their surrounding spaces trimmed.
        assertEquals("Boyz cost 90, not 80", sent["details"]?.jsonPrimitive?.content)
        assertTrue(sent["attachRoster"]!!.jsonPrimitive.boolean)
        assertEquals("desktop", sent["app"]!!.jsonObject["platform"]?.jsonPrimitive?.content)
        // Exactly one upload, by PUT, with the roster bytes as its body.
        assertEquals(listOf("PUT <roster/>"), uploaded)
    }

    @Test
    fun rateLimitStopsBeforeAnyUpload(): Unit = runBlocking {
        // A 429 answer to the create request must surface as RateLimited.
        createStatus = 429
        val failure = DataIssueReportingService(baseUrl = baseUrl).submit(report, identity, "desktop").exceptionOrNull()
        assertIs<DataIssueSubmitError.RateLimited>(failure)
        assertTrue(uploaded.isEmpty())
    }
}
