package com.selvivia.forcesmodels.services

/**
 * Configuration for async polling in-app.
 */
data class AsyncPollingConfig(
    val initialDelayMs: Long = 1000L,      // Delay before first poll
    val pollIntervalMs: Long = 2000L,       // Delay between polls
    val maxWaitTimeMs: Long = 300000L,       // Max time to wait for job (5 min)
    val useExponentialBackoff: Boolean = false,
    val maxPollIntervalMs: Long = 10000L    // Max interval with backoff
) {
    companion object {
        /**
         * Overrides the constructor defaults: first poll after 10 s, then every 6 s, with a 2 min
         * limit.
         */
        val DEFAULT = AsyncPollingConfig(
            initialDelayMs = 10000L,
            pollIntervalMs = 6000L,
            maxWaitTimeMs = 120000L,  // 2 min max
            useExponentialBackoff = false
        )
        
        /**
         * Polls every second after a 0.5 s start, with a 1 min limit.
         */
        val QUICK = AsyncPollingConfig(
            initialDelayMs = 500L,
            pollIntervalMs = 1000L,
            maxWaitTimeMs = 60000L,
            useExponentialBackoff = false
        )
    }
}
