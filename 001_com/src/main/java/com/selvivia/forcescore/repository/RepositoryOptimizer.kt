package com.selvivia.forcescore.repository

import com.selvivia.bsparse.BSParseK
import com.selvivia.forcescore.usecases.OptimizeCatalogueUseCase
import com.selvivia.forcescore.usecases.OptimizeGameSystemUseCase
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Converts raw GST/CAT XML into optimized JSON sibling files.
 *
 * **Blocking**: runs its parser synchronously on the calling thread. Call sites own threading.
 */
class RepositoryOptimizer(parser: BSParseK = BSParseK()) {

    private val optimizeGameSystem = OptimizeGameSystemUseCase(parser)

    private val optimizeCatalogue = OptimizeCatalogueUseCase(parser)

    /**
     * Walks [repoDir] for GST/CAT XML files and writes optimized JSON siblings.
     * Returns the number of files successfully converted. Clears stale `.json.tmp` files first.
     * A failing file is delegated to [onSkip] and never aborts the pass.
     */
    fun optimize(repoDir: File, onSkip: (File, Throwable) -> Unit = { _, _ -> }): Int {
        // A missing path or a plain file yields 0 without calling onSkip.
        if (!repoDir.isDirectory) return 0
        var written = 0
        // Only immediate subdirectories are scanned; files directly in repoDir are ignored, and an
        // unreadable repoDir counts as empty.
        for (versionDir in repoDir.listFiles().orEmpty().filter { it.isDirectory }) {
            val files = versionDir.listFiles() ?: continue
            for (file in files) {
                // Leftovers from an interrupted earlier write are removed before this folder's new
                // temp files are created.
                if (file.name.endsWith(".json.tmp")) file.delete()
            }
            for (file in files) {
                if (!file.isFile) continue
                val ext = file.extension.lowercase()
                if (ext != "gst" && ext != "cat") continue
                // A .gst and a .cat with the same base name both map to one .json, so the later
                // file in the listing replaces the earlier one.
                val out = File(versionDir, file.nameWithoutExtension + ".json")
                try {
                    val xml = file.readText(Charsets.UTF_8)
                    val json = if (ext == "gst") optimizeGameSystem(xml) else optimizeCatalogue(xml)
                    writeAtomic(out, json)
                    // Counted only after the move succeeds, so a failed read, parse or write never
                    // counts.
                    written++
                } catch (e: Exception) {
                    // Only Exception is caught; an Error still ends the whole pass.
                    onSkip(file, e)
                }
            }
        }
        return written
    }

    /** Writes [json] as the sibling for [xmlFile] (e.g. `boarding.cat` -> `boarding.json`). */
    fun writeSibling(xmlFile: File, json: String) {
        writeAtomic(File(xmlFile.parentFile, xmlFile.nameWithoutExtension + ".json"), json)
    }

    private fun writeAtomic(target: File, content: String) {
        // The temp file sits beside the target, so the move stays on one file system and readers
        // never see a half-written JSON file.
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(content, Charsets.UTF_8)
        try {
            Files.move(
                tmp.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (e: AtomicMoveNotSupportedException) {
            // This fallback still replaces the target, but not atomically.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
