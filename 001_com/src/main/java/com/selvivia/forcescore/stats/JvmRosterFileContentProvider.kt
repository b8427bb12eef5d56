/*
 * Loads the text of every roster file recorded in the app database. Each entry's filePath is read
 * by extension: .ros and .json directly as text, .rosz and .zip through readFromZip. A failure to
 * reach the database or list its rosters returns an empty list, and files that are missing,
 * unreadable or of another extension are left out.
 */
package com.selvivia.forcescore.stats

import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.appdatabase.RosterMetaDAO
import com.selvivia.forcescore.appdatabase.RosterMetaVO
import java.io.File
import java.util.zip.ZipFile

internal class JvmRosterFileContentProvider : RosterFileContentProvider {

    override suspend fun getAllRosterFileContents(): List<RosterFileContent> {
        val dao: RosterMetaDAO = try {
            AppDatabaseHolder.database.rosterMetaDAO()
        } catch (e: Exception) {
            return emptyList()
        }

        val metas: List<RosterMetaVO> = try {
            dao.getAllRosters()
        } catch (e: Exception) {
            return emptyList()
        }

        return metas.mapNotNull { meta ->
            val file = File(meta.filePath)
            if (!file.exists()) return@mapNotNull null
            try {
                val ext = file.extension.lowercase()
                val xml: String? = when (ext) {
                    "ros"  -> file.readText()
                    "rosz" -> readFromZip(file)
                    "zip"  -> readFromZip(file)    // .rosz is a renamed zip
                    "json" -> file.readText()
                    else   -> null
                }
                // The result carries only the file name, not the full path.
                xml?.let { RosterFileContent(file.name, it) }
            } catch (e: Exception) {
                null
            }
        }
    }

    private fun readFromZip(zipFile: File): String {
        // use closes the archive even when no .ros entry exists; that exception reaches the
        // caller's catch, which drops the file.
        return ZipFile(zipFile).use { zip ->
            val rosEntry = zip.entries().asSequence()
                .find { !it.isDirectory && it.name.endsWith(".ros") }
                ?: throw Exception("No .ros file found inside archive")
            zip.getInputStream(rosEntry).bufferedReader().readText()
        }
    }
}
