package com.selvivia.forcescore.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Generation counter bumped whenever the set of repositories changes, so
// consumers can observe it and re-read repository content.
object RepositoryChangeTracker {

    private val _generation = MutableStateFlow(0)
    val generation: StateFlow<Int> = _generation.asStateFlow()

    fun repositoriesChanged() {
        // Each call produces a new, distinct value, so StateFlow's equality check never swallows
        // the change.
        _generation.value++
    }

    val current: Int
        get() = _generation.value
}
