/*
 * Holds a process-wide change counter that markChanged raises by one, exposed read-only to Kotlin
 * collectors and to native callers.
 */
package com.selvivia.forcesmodels.missions

import com.rickclephas.kmp.nativecoroutines.NativeCoroutines
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AoS4eBattlePack {

    /**
     * Starts at 0; StateFlow collectors may skip intermediate counts and see only the latest.
     */
    private val _changes = MutableStateFlow(0)

    val changes: StateFlow<Int> = _changes

    @NativeCoroutines
    fun observeChanges(): Flow<Int> = _changes

    fun markChanged() {
        _changes.value += 1
    }
}
