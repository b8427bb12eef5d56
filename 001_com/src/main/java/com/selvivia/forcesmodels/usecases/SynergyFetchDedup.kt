package com.selvivia.forcesmodels.usecases

/**
 * Fingerprint guard that prevents the same `(forceId, unitCounts)` payload
 * from being fetched twice in a row.
 *
 * [shouldFetch] is the gate to check before fetching;
 * [recordSuccess] is called only after a successful fetch, so a failed
 * fetch does not block a retry.
 */
class SynergyFetchDedup {
    /**
     * Null until the first success and after reset, so the first payload always fetches.
     */
    private var lastKey: String? = null

    /**
     * Order-stable fingerprint over [unitCounts]. Same payload in a
     * different map iteration order produces the same key.
     */
    fun key(forceId: String, unitCounts: Map<String, Int>): String {
        // Sorting by name makes {B=1, A=2} and {A=2, B=1} both yield "A*2,B*1".
        val sortedCounts = unitCounts.entries
            .sortedBy { it.key }
            .joinToString(",") { "${it.key}*${it.value}" }
        // With forceId in the key, switching force with identical counts still fetches.
        return "$forceId|$sortedCounts"
    }

    /**
     * True when the payload should be sent to the backend. Always true on
     * forced refresh; otherwise true only if [key] differs from the last
     * one that landed a successful response.
     */
    fun shouldFetch(forceId: String, unitCounts: Map<String, Int>, forceRefresh: Boolean): Boolean {
        // A forced refresh bypasses the check but leaves lastKey alone; only recordSuccess changes
        // it.
        if (forceRefresh) return true
        return key(forceId, unitCounts) != lastKey
    }

    /** Record a successful fetch for the given payload. Call only on SUCCESS. */
    fun recordSuccess(forceId: String, unitCounts: Map<String, Int>) {
        // Only the latest success is remembered, so returning to an earlier payload fetches again.
        lastKey = key(forceId, unitCounts)
    }

    /** Clears the recorded key. */
    fun reset() {
        lastKey = null
    }
}
