/*
 * Points user.home at a fresh temporary folder for each test and takes JvmPlatformFileOperations
 * through a full repository life cycle: install from a zip, write meta, list, optimise and delete.
 * The zip puts the made-up game system files under one top folder, so the install must strip that
 * folder. tearDown restores the previous user.home and removes the folder.
 */
package com.selvivia.forcescore.repository

import io.ktor.client.HttpClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class JvmPlatformFileOperationsTest {
    private lateinit var home: File
    private var oldHome: String? = null

    @BeforeTest
    fun setUp() {
        // Saved so that tearDown can put it back.
        oldHome = System.getProperty("user.home")
        home = Files.createTempDirectory("forces-home").toFile()
        System.setProperty("user.home", home.absolutePath)
    }

    @AfterTest
    fun tearDown() {
        System.setProperty("user.home", oldHome!!)
        home.deleteRecursively()
    }

    /** A GitHub-style archive: the data files sit in one top folder. */
    private fun archiveOfMadeUpGameSystem(): ByteArray {
        // Resolved against the working directory, unlike MadeUpGameSystem, which reads the basedir
        // property.
        val data = File("stubs/data/gamesystem")
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            data.listFiles()!!.sortedBy { it.name }.forEach { f ->
                zip.putNextEntry(ZipEntry("made-up-v1/${f.name}"))
                zip.write(f.readBytes())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    @Test
    fun installListsOptimisesAndDeletesAGameSystem(): Unit = runBlocking {
        val ops = JvmPlatformFileOperations()
        val info = RepositoryInfo("made-up", "Made-Up Skirmish", "", "", "v1", "https://example.invalid/made-up.bsi", false, "https://github.com/someone/made-up")

        // The progress callback is empty. The install folder is the repository name with its space
        // turned into an underscore, then the version.
        val installed = ops.processRepositoryDownload(archiveOfMadeUpGameSystem(), info, {}, HttpClient())
        val versionDir = File(home, ".forces/repositories/Made-Up_Skirmish/v1")
        assertTrue(File(versionDir, "Made-Up Skirmish.gst").isFile)
        assertTrue(File(versionDir, "Made-Up Faction.cat").isFile)

        // The commit sha written here is what getLocalRepositories reports back.
        ops.writeRepositoryMeta(installed, "abc123", info.githubUrl)
        val listed = ops.getLocalRepositories().single()
        assertEquals("Made-Up Skirmish", listed.name)
        assertEquals("abc123", listed.commitSha)
        assertEquals(listOf("v1"), listed.versions.map { it.name })

        // optimizeRepository returns 2 for this repository and writes a .json beside the
        // catalogue.
        assertEquals(2, ops.optimizeRepository(listed))
        assertTrue(File(versionDir, "Made-Up Faction.json").isFile)

        ops.deleteRepository(listed)
        // Deleting removes the whole repository folder, not just its version folder.
        assertFalse(File(home, ".forces/repositories/Made-Up_Skirmish").exists())
        assertTrue(ops.getLocalRepositories().isEmpty())
    }
}
