/*
 * Checks that an analytics event logged while no server listens is kept in the local pending queue
 * and delivered once a server is up. The test points the stub host at a free port, logs an event
 * and waits until the DAO shows it queued. It then flushes with the port still closed and expects
 * the row kept. Finally it starts the stub server, flushes again, waits for the queue to drain and
 * reads back what the server received.
 */
package com.selvivia.forcescore.analytics

import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.helpers.StubServerProcess
import com.selvivia.forcescore.repository.StubHosts
import com.selvivia.forcescore.repository.createHttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class AnalyticsServiceQueueTest {
    @Test
    fun eventQueuedWhileTheServerIsDownIsSentByFlushPendingOnceItIsUp(): Unit = runBlocking {
        val home = Files.createTempDirectory("forces-home").toFile()
        System.setProperty("user.home", home.absolutePath)
        System.setProperty(StubHosts.PROPERTY, "http://localhost:${StubServerProcess.freePort()}")
        AppDatabaseHolder.initialize()
        val dao = AppDatabaseHolder.database.pendingAnalyticsEventDAO()
        // Empties the queue of leftovers from earlier runs in the shared database, taking up to
        // maxQueueSize of the oldest rows.
        dao.deleteByIds(dao.oldest(AnalyticsService.maxQueueSize).map { it.id })
        val service = AnalyticsService()

        service.logEvent(name = "roster_opened", params = mapOf("system" to "made-up"), deviceId = "d1", platform = "desktop", occurredAt = 42L)
        val queued = withTimeout(60_000) {
            while (dao.oldest(10).isEmpty()) delay(100)
            dao.oldest(10)
        }
        assertEquals(listOf("roster_opened"), queued.map { it.name })
        assertEquals("{\"system\":\"made-up\"}", queued.single().paramsJson)

        service.flushPending()
        // The fixed pause gives the failed send time to finish before the test checks that the row
        // is still there.
        delay(3_000)
        assertEquals(1, dao.oldest(10).size)

        StubServerProcess().use {
            service.flushPending()
            withTimeout(60_000) { while (dao.oldest(10).isNotEmpty()) delay(100) }
            val sent = createHttpClient().get("https://www.app.example/api/analytics/events").bodyAsText()
            assertTrue("\"name\":\"roster_opened\"" in sent && "\"occurredAt\":42" in sent, sent)
        }
    }
}
