package com.selvivia.forcescore.rosterimport

import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.forcesmodels.GameSystem

/**
 * Imports roster export text into a game system, using the force entry
 * chosen by resolvePrimaryForceEntry().
 */
object ImportRosterUseCase {

    /**
     * Two export formats feed each game system. Any format not listed here has no import target.
     */
    private val gameSystemsByDetectedFormat = mapOf(
        RosterExportFormat.NEWRECRUIT_AOS4 to GameSystem.warhammerAgeOfSigmar4thEdition,
        RosterExportFormat.GW_AOS_APP to GameSystem.warhammerAgeOfSigmar4thEdition,
        RosterExportFormat.GW_APP to GameSystem.warhammer40k11thEdition,
        RosterExportFormat.NEWRECRUIT_GW_STYLE to GameSystem.warhammer40k11thEdition
    )

    /**
     * Which game system a detected format can be imported into, or null if
     * no game system is mapped for that format.
     */
    fun targetGameSystem(detectedFormat: RosterExportFormat): GameSystem? {
        return gameSystemsByDetectedFormat[detectedFormat]
    }

    fun resolvePrimaryForceEntry(gameSystem: GameSystemVO): ForceEntryVO? {
        // Both a null and an empty entry list yield null, which runImport turns into an exception.
        val entries = gameSystem.forceEntries ?: return null
        // Prefer a visible entry whose name carries the "✦ " prefix, then any
        // visible entry, then whatever entry comes first.
        return entries.firstOrNull { it.name.startsWith("✦ ") && it.hidden != "true" }
            ?: entries.firstOrNull { it.hidden != "true" }
            ?: entries.firstOrNull()
    }

    @Throws(Exception::class)
    fun runImport(
        text: String,
        gameSystem: GameSystemVO,
        primaryCatalogue: CatalogueVO,
        availableCatalogues: List<CatalogueVO>
    ): RosterExportRouter.ImportSummary {
        val forceEntry = resolvePrimaryForceEntry(gameSystem)
            ?: throw IllegalStateException("'${gameSystem.name}' has no force entries to import into")

        val result = RosterExportRouter.route(
            RosterExportRouter.RouteRequest(
                text = text,
                gameSystem = gameSystem,
                primaryCatalogue = primaryCatalogue,
                forceEntryId = forceEntry.id,
                availableCatalogues = availableCatalogues
            )
        )
        return RosterExportRouter.summarize(result)
    }
}
