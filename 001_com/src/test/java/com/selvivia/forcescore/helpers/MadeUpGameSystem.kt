package com.selvivia.forcescore.helpers

import com.selvivia.bsparse.BSParseK
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import java.io.File
import java.nio.file.Files
import org.junit.rules.ExternalResource

/** The made-up game system, catalogue and roster of stubs/data, decoded and loaded as the program does. */
class MadeUpGameSystem {
    private val parser = BSParseK()
    private val data = File(System.getProperty("basedir") ?: ".", "stubs/data")

    val gameSystem: GameSystemVO = parser.decodeGameSystem(File(data, "gamesystem/Made-Up Skirmish.gst").readText())
    val catalogue: CatalogueVO = parser.decodeCatalogue(File(data, "gamesystem/Made-Up Faction.cat").readText())
    val roster: RosterVO = parser.decode(File(data, "rosters/Made-Up Warband.ros").readText())

    val resources = RosterEditingResources().apply {
        this.gameSystem = this@MadeUpGameSystem.gameSystem
        this.catalogue = this@MadeUpGameSystem.catalogue
    }

    companion object {
        /** Puts the made-up game system's files (of stubs/data/[folder]) where an install leaves them, under [home]'s `.forces/repositories/[repository]/1`. */
        fun install(home: File, repository: String = "made-up-skirmish", folder: String = "gamesystem") {
            val version = File(home, ".forces/repositories/$repository/1").apply { mkdirs() }
            File(System.getProperty("basedir") ?: ".", "stubs/data/$folder").listFiles()!!.forEach { it.copyTo(File(version, it.name)) }
        }
    }
}

/** A temporary `user.home` for one test, with the made-up game system installed as [repository]; removed after. */
class MadeUpHome(private val repository: String = "made-up-skirmish") : ExternalResource() {
    lateinit var dir: File

    override fun before() {
        dir = Files.createTempDirectory("forces-home").toFile()
        System.setProperty("user.home", dir.absolutePath)
        MadeUpGameSystem.install(dir, repository)
    }

    override fun after() {
        dir.deleteRecursively()
    }
}
