package com.selvivia.forcescore.rosters

import java.io.File

/**
 * Decides what happens to the original local file during elevation:
 * whether it stays on disk or gets deleted.
 */
internal interface ElevationLocalCopyPolicy {
    /**
     * Suspending, so choosing DELETE or KEEP for sourceFile can wait on other work.
     */
    suspend fun resolve(sourceFile: File): LocalCopyDisposition
}
