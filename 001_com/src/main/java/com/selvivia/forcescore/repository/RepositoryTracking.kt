package com.selvivia.forcescore.repository

/** Whether a repository tracks its upstream commits or its releases. */
enum class RepositoryTracking {
    /**
     * Declared first, so it comes first in entries.
     */
    COMMITS,

    RELEASES;
}
