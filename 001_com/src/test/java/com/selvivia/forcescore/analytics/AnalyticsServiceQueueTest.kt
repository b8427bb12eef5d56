package com.selvivia.forcescore.analytics

import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class AnalyticsServiceQueueTest {
    @Test
    fun eventIsQueuedWhileTheServerIsUnreachableAndKeptByAFailedFlush() = runBlocking {
        val home = Files.createTempDirectory("forces-home").toFile()
        System.setProperty("user.home", home.absolutePath)
        AppDatabaseHolder.initialize()
        val dao = AppDatabaseHolder.database.pendingAnalyticsEventDAO()
        val service = AnalyticsService()

        service.logEvent(name = "roster_opened", params = mapOf("system" to "made-up"), deviceId = "d1", platform = "desktop", occurredAt = 42L)
        val queued = withTimeout(60_000) {
            while (dao.oldest(10).isEmpty()) delay(100)
            dao.oldest(10)
        }
        assertEquals(listOf("roster_opened"), queued.map { it.name })
        assertEquals("{\"system\":\"made-up\"}", queued.single().paramsJson)

        service.flushPending()
        delay(3_000)
        assertEquals(1, dao.oldest(10).size)
    }
}
