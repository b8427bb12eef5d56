package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.forcescore.helpers.RepositoryDataLoader
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.repository.JvmPlatformFileOperations
import com.selvivia.forcescore.repository.JvmRepositoryHelper
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.usecases.ProcessCatalogueLinksUseCase
import com.selvivia.forcescore.usecases.ResolveCatalogueForForceUseCase
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.repository.RepositoryVersion

/**
 * The program's side of the roster view models: a game system installed under
 * `~/.forces/repositories/<repo>/<version>/`, read through [RepositoryHelper]. It is the
 * [CatalogueLoader] of [ComposeForceMakeupViewModel] and gives [ComposeRosterEditViewModel] its
 * editing resources.
 */
class InstalledGameSystem(
    private val helper: RepositoryHelper,
    val repository: Repository,
    private val version: RepositoryVersion
) : CatalogueLoader {
    val gameSystem: GameSystemVO by lazy { helper.getGameSystem(repository, version) }

    private val loaded = mutableMapOf<String, CatalogueVO>()

    /** Every catalogue of this game system. */
    val catalogues: List<CatalogueVO> by lazy {
        helper.getCatalogueNames(repository, version, gameSystem.id).mapNotNull { catalogue(it) }
    }

    /** The catalogue of this name (file name or a variation of it), or null. */
    fun catalogue(name: String): CatalogueVO? = RepositoryDataLoader.loadGameSystemAndCatalogue(
        repository.id, name, { gameSystem },
        { _, file -> try { helper.getCatalogue(repository, version, file) } catch (e: Exception) { null } },
        loaded
    ).second

    override suspend fun loadCatalogue(catalogueName: String): CatalogueVO? = catalogue(catalogueName)

    /** The game system, the force's catalogue and the catalogues that one links, or null without the catalogue. */
    fun resourcesFor(force: ForceVO): RosterEditingResources? {
        val catalogue = ResolveCatalogueForForceUseCase().execute(
            force, { key -> catalogues.firstOrNull { it.id == key || it.name == key } }, { catalogues }
        ) ?: return null
        val resources = RosterEditingResources()
        resources.gameSystem = gameSystem
        resources.catalogue = catalogue
        resources.availableCatalogues.addAll(catalogues)
        val linked = catalogue.catalogueLinks.orEmpty().mapNotNull { link -> catalogues.firstOrNull { it.id == link.targetId } }
        if (linked.isNotEmpty()) ProcessCatalogueLinksUseCase().execute(catalogue, linked, resources)
        return resources
    }

    /** A force makeup view model for a new roster of this game system, with its catalogues. */
    fun forceMakeupViewModel(rosterName: String): ComposeForceMakeupViewModel =
        ComposeForceMakeupViewModel(rosterName, gameSystem.name, repository.id).also {
            it.setCatalogueLoader(this)
            it.initializeWithGameSystem(gameSystem, catalogues)
        }

    companion object {
        /** The installed game system whose repository id is [repositoryId], at its latest version. */
        fun find(repositoryId: String, helper: RepositoryHelper = JvmRepositoryHelper().apply { refresh() }): InstalledGameSystem? {
            val repository = helper.repositories.firstOrNull { it.id == repositoryId } ?: return null
            val version = repository.versions.maxWithOrNull { a, b -> helper.compareVersionNames(a.name, b.name) } ?: return null
            return InstalledGameSystem(helper, repository, version)
        }
    }
}

/** [ComposeRosterViewModel] with its hooks given by the game systems installed on this machine. */
open class InstalledRosterViewModel(
    private val helper: RepositoryHelper = JvmRepositoryHelper(),
    private val repositoryManager: () -> RepositoryManagerViewModel? = { RepositoryManagerViewModel(JvmPlatformFileOperations()) }
) : ComposeRosterViewModel() {
    init {
        reloadRepositoriesAfterUpdate()
    }

    override fun isGameSystemSupported(repositoryName: String): Boolean =
        RepositoryDataLoader.isGameSystemSupportedForComposing(repositoryName)

    override fun repositoryForPicker(pickerId: String): Repository? = helper.repositories.firstOrNull { it.id == pickerId }

    override fun createRepositoryManager(): RepositoryManagerViewModel? = repositoryManager()

    override fun reloadRepositoriesAfterUpdate() {
        helper.refresh()
        initializeRepositories(helper.repositories.map { repo ->
            RepositoryDataLoader.transformRepositoryData(repo.id, repo.name, repo.url, repo.versions.map { it.name to it.gameSystemFilename })
        })
    }

    /** The selected game system, installed, or null. */
    fun selectedInstalledGameSystem(): InstalledGameSystem? =
        uiState.value.selectedRepository?.let { InstalledGameSystem.find(it.id, helper) }
}
