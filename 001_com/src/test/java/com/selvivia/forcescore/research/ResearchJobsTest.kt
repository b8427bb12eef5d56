/*
 * Tests the research view model on game systems put in place by the app's own install jobs, which
 * are served by a stub server shared by the whole class. The first two tests install a system
 * first. `research` then builds a view model and selects the repository. `search` and `open` each
 * make one view-model call, then wait for its launched coroutines before reading `state`. The
 * order matters: a repository must be selected and settled before searching, and `open` only finds
 * names in the current search results. The third test needs exactly one repository to be listed.
 * The last two call the comparator and `ptsCost` directly, without any server.
 */
package com.selvivia.forcescore.research

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import com.selvivia.forcescore.helpers.MadeUpHome
import com.selvivia.forcescore.helpers.StubServerProcess
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.forcescore.desktop.DesktopApp
import com.selvivia.forcescore.desktop.researchViewModel
import com.selvivia.forcescore.repository.DownloadStatus
import com.selvivia.forcescore.repository.JvmPlatformFileOperations
import com.selvivia.forcescore.repository.JvmRepositoryHelper
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcescore.viewmodels.AddGameSystemViewModel
import com.selvivia.forcescore.viewmodels.DownloadOption
import com.selvivia.forcescore.viewmodels.GameSystemCatalog
import com.selvivia.forcescore.viewmodels.RepositoryManagerViewModel
import com.selvivia.forcescore.viewmodels.ResearchViewModel
import com.selvivia.forcescore.viewmodels.ResearchViewModelQueryMatchComparator
import com.selvivia.forcescore.viewmodels.SearchResultType
import com.selvivia.forcescore.viewmodels.ptsCost
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.warhammer40k11e.W40k11eUnit
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Research through the research job's view model, on the made-up game systems installed as the install job installs them. */
class ResearchJobsTest {
    @get:Rule
    val madeUpHome = MadeUpHome()

    companion object {
        // Started once before the first test and closed after the last, so every test in the class
        // talks to the same server process.
        private lateinit var server: StubServerProcess

        @BeforeClass @JvmStatic
        fun start() { server = StubServerProcess() }

        @AfterClass @JvmStatic
        fun stop() = server.close()
    }

    /**
     * Snapshots the children of the view model's scope with toList and joins each one, failing
     * with a timeout after 60 seconds. Coroutines launched after the snapshot is taken are not
     * waited for.
     */
    private suspend fun ResearchViewModel.settle() =
        withTimeout(60_000) { viewModelScope.coroutineScope.coroutineContext.job.children.toList().forEach { it.join() } }

    /** The research view model with the installed repository named [name] selected, as its "Open" does. */
    private suspend fun research(name: String): ResearchViewModel {
        val vm = researchViewModel(DesktopApp())
        // refresh rescans what is installed. single throws unless exactly one repository has this
        // name, and versions.single below likewise needs exactly one installed version.
        val repository = JvmRepositoryHelper().apply { refresh() }.repositories.single { it.name == name }
        vm.selectRepository(repository, repository.versions.single().gameSystemFilename)
        vm.settle()
        return vm
    }

    private suspend fun ResearchViewModel.search(query: String): Map<String, SearchResultType> {
        searchUnits(query)
        settle()
        // associate keeps the last entry for a repeated name, so duplicate result names collapse
        // into one key.
        return state.value.searchResults.associate { it.name to it.resultType }
    }

    private suspend fun ResearchViewModel.open(unit: String): GenericUnit? {
        // single throws unless the latest search listed exactly one result with this name, so a
        // matching search must run first.
        selectUnit(state.value.searchResults.single { it.name == unit })
        settle()
        return state.value.selectedUnit
    }

    @Test
    fun theCatalogsEleventhEditionFindsItsUnitsStratagemsAndMissions(): Unit = runBlocking {
        val add = AddGameSystemViewModel(JvmPlatformFileOperations(), null, createHttpClient())
        add.downloadGameSystem(GameSystemCatalog.byId("wh40k-11e")!!, DownloadOption.LATEST_RELEASE)
        // Waits for whichever comes first, completion or an error message, so a failed download
        // ends the wait at once and the next assertion shows the message.
        withTimeout(60_000) { add.downloadComplete.first { it || add.errorMessage.value != null } }
        assertNull(add.errorMessage.value)

        val vm = research("Warhammer 40,000 11th Edition")
        // Map equality ignores order; "hold" must yield one stratagem and one primary mission and
        // nothing else.
        assertEquals(mapOf("Hold the Line" to SearchResultType.STRATAGEM, "Hold the Centre" to SearchResultType.PRIMARY_MISSION), vm.search("hold"))
        assertEquals(mapOf("Captain" to SearchResultType.UNIT), vm.search("capt"))
        val captain = vm.open("Captain") as W40k11eUnit
        assertEquals(listOf("3+", "4+", "Warden Blade"), listOf(captain.saveSummary(), captain.invulnerableSaveSummary(), captain.allWeapons.single().name))
    }

    @Test
    fun theIndexsAgeOfSigmarFourListsItsUnitsBattleplansAndBattleTactics(): Unit = runBlocking {
        val manager = RepositoryManagerViewModel(JvmPlatformFileOperations(), null)
        manager.fetchAvailableRepositories()
        val index = withTimeout(60_000) { manager.filteredRepositories.first { list -> list.any { it.name == "Age of Sigmar 4.0" } } }
        manager.downloadRepository(index.single { it.name == "Age of Sigmar 4.0" })
        // Waiting for either end status and then asserting COMPLETE makes an error fail here
        // instead of running into the timeout.
        assertEquals(DownloadStatus.COMPLETE, withTimeout(60_000) { manager.downloadStatus.first { it == DownloadStatus.COMPLETE || it == DownloadStatus.ERROR } })

        val vm = research("Age of Sigmar 4.0")
        // Only the names are compared here, not their result types.
        assertEquals(setOf("Warden Lord", "Spear Wardens", "Thunder Beast"), vm.search("host").keys)
        assertEquals(mapOf("River Crossing" to SearchResultType.BATTLEPLAN), vm.search("battleplan"))
        assertEquals(mapOf("Take the Ford" to SearchResultType.BATTLE_TACTIC, "Guard the Bank" to SearchResultType.BATTLE_TACTIC), vm.search("tactic"))
        // The results are discarded; the call is needed so that open finds the unit among the
        // current search results.
        vm.search("beast")
        val beast = vm.open("Thunder Beast") as WAOS4eUnit
        // Movement and wounds come first, then the attack names sorted, so the order in which the
        // unit lists its attacks does not matter.
        assertEquals(listOf("10\"", "12", "Horns", "Storm Breath"), listOf(beast.movement, beast.wounds) + beast.allAttacks.map { it.name }.sorted())
    }

    @Test
    fun aUnitOfTheMadeUpCatalogueIsFoundWithItsFactionAndCost(): Unit = runBlocking {
        val vm = researchViewModel(DesktopApp())
        // single requires exactly one repository to be listed after refresh.
        val repository = JvmRepositoryHelper().apply { refresh() }.repositories.single()
        vm.selectRepository(repository, repository.versions.single().gameSystemFilename)
        // The same wait as settle, with a 10-second limit.
        withTimeout(10_000) { vm.viewModelScope.coroutineScope.coroutineContext.job.children.toList().forEach { it.join() } }
        assertEquals(listOf("Made-Up Faction" to 2), vm.state.value.availableCatalogueOptions.map { it.name to it.unitCount })

        vm.searchUnits("capt")
        // Waits on the state itself for the first non-empty results; single then requires there to
        // be exactly one.
        val found = withTimeout(10_000) { vm.state.first { it.searchResults.isNotEmpty() } }.searchResults.single()
        assertEquals(listOf("Captain", "Made-Up Faction", "60"), listOf(found.name, found.catalogueName, found.points))
    }

    @Test
    fun queryMatchesRankExactThenPrefixThenTheRestWithTypographicQuotesFolded() {
        val vm = researchViewModel(DesktopApp())
        // sortedWith is stable, so names that tie under the comparator keep this input order.
        fun ranked(query: String) = listOf("Old Bat", "Bat’s Rider", "Battle Bat", "Bat")
            .map { ResearchViewModel.CatalogueUnit(it, it, "Made-Up Faction") }
            .sortedWith(ResearchViewModelQueryMatchComparator(vm, query))
            .map { it.name }
        // For "bat": "Bat" matches exactly, "Bat’s Rider" and "Battle Bat" both start with it and
        // keep their input order, and "Old Bat" only contains it.
        assertEquals(listOf("Bat", "Bat’s Rider", "Battle Bat", "Old Bat"), ranked("bat"))
        // For "bat's" with a straight apostrophe, only "Bat’s Rider" matches, through its
        // typographic apostrophe; the other three tie and stay in input order.
        assertEquals(listOf("Bat’s Rider", "Old Bat", "Battle Bat", "Bat"), ranked("bat's"))
    }

    @Test
    fun pointsAreTheFirstNonZeroPtsOrPointsCostTruncated() {
        fun cost(name: String, value: String) = CostVO().apply { this.name = name; this.value = value }
        // The CP cost is skipped and the zero pts cost passed over, so the Points value 12.7 is
        // taken and cut to "12".
        assertEquals("12", ptsCost(listOf(cost("CP", "3"), cost("pts", "0"), cost("Points", "12.7"))))
        // With no non-zero cost, the zero itself is returned as "0".
        assertEquals("0", ptsCost(listOf(cost("pts", "0"))))
        // A pts value that is not a number gives null rather than a fallback to the CP cost.
        assertEquals(null, ptsCost(listOf(cost("CP", "1"), cost("pts", "x"))))
    }
}
