package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.forcescore.helpers.CatalogueNameHelper
import com.selvivia.forcesmodels.missions.W40k11eMissionAction
import com.rickclephas.kmp.observableviewmodel.ViewModel

open class ResearchViewModel : ViewModel() {

    /**
     * Optional fields default to null, so a unit can be built from id, name and catalogue name
     * alone.
     */
    private data class CatalogueUnit(
        val id: String,
        val name: String,
        val catalogueName: String,
        val points: String? = null,
        val role: String? = null,
        val selectionEntry: Any? = null,
        val entryLink: EntryLinkVO? = null,
        val catalogue: CatalogueVO? = null
    )

    // Joins the non-blank name, start text and effect of an action, one per line
    private fun formatAction(a: W40k11eMissionAction): String {
        val builder = StringBuilder()
        if (a.name.isNotBlank()) builder.append(a.name)
        /**
         * The separator is added whenever start text is present, so a blank name leaves the result
         * starting with a newline.
         */
        if (a.startsText.isNotBlank()) builder.append("\n").append(a.startsText)
        if (a.effect.isNotBlank()) builder.append("\n").append(a.effect)
        /**
         * All three fields blank gives an empty string.
         */
        return builder.toString()
    }

    // Orders catalogue names with library and legends catalogues last
    private fun compareCatalogueNames(a: String, b: String): Int =
        CatalogueNameHelper.compareWithLibraryAndLegendsLast(a, b)

    companion object
}
