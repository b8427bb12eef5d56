package com.selvivia.forcescore.research

import org.junit.Rule
import com.selvivia.forcescore.helpers.MadeUpHome
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.forcescore.desktop.DesktopApp
import com.selvivia.forcescore.desktop.researchViewModel
import com.selvivia.forcescore.repository.JvmRepositoryHelper
import com.selvivia.forcescore.viewmodels.ResearchViewModel
import com.selvivia.forcescore.viewmodels.ResearchViewModelQueryMatchComparator
import com.selvivia.forcescore.viewmodels.ptsCost
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** C1 through the research job's view model, on the made-up game system installed as A2 installs it. */
class ResearchJobsTest {
    @get:Rule
    val madeUpHome = MadeUpHome()

    @Test
    fun aUnitOfTheMadeUpCatalogueIsFoundWithItsFactionAndCost(): Unit = runBlocking {
        val vm = researchViewModel(DesktopApp())
        val repository = JvmRepositoryHelper().apply { refresh() }.repositories.single()
        vm.selectRepository(repository, repository.versions.single().gameSystemFilename)
        withTimeout(10_000) { vm.viewModelScope.coroutineScope.coroutineContext.job.children.toList().forEach { it.join() } }
        assertEquals(listOf("Made-Up Faction" to 2), vm.state.value.availableCatalogueOptions.map { it.name to it.unitCount })

        vm.searchUnits("capt")
        val found = withTimeout(10_000) { vm.state.first { it.searchResults.isNotEmpty() } }.searchResults.single()
        assertEquals(listOf("Captain", "Made-Up Faction", "60"), listOf(found.name, found.catalogueName, found.points))
    }

    @Test
    fun queryMatchesRankExactThenPrefixThenTheRestWithTypographicQuotesFolded() {
        val vm = researchViewModel(DesktopApp())
        fun ranked(query: String) = listOf("Old Bat", "Bat’s Rider", "Battle Bat", "Bat")
            .map { ResearchViewModel.CatalogueUnit(it, it, "Made-Up Faction") }
            .sortedWith(ResearchViewModelQueryMatchComparator(vm, query))
            .map { it.name }
        assertEquals(listOf("Bat", "Bat’s Rider", "Battle Bat", "Old Bat"), ranked("bat"))
        assertEquals(listOf("Bat’s Rider", "Old Bat", "Battle Bat", "Bat"), ranked("bat's"))
    }

    @Test
    fun pointsAreTheFirstNonZeroPtsOrPointsCostTruncated() {
        fun cost(name: String, value: String) = CostVO().apply { this.name = name; this.value = value }
        assertEquals("12", ptsCost(listOf(cost("CP", "3"), cost("pts", "0"), cost("Points", "12.7"))))
        assertEquals("0", ptsCost(listOf(cost("pts", "0"))))
        assertEquals(null, ptsCost(listOf(cost("CP", "1"), cost("pts", "x"))))
    }
}
