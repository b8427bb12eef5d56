package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.SubdivisionInterface
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eUnit

class ForceSummaryGenerator {
    companion object {
        // Walks the subdivision tree. A subdivision whose type or name mentions "Regiment" is recorded
        // as a regiment together with every unit nested below it; other subdivisions are searched further.
        private fun gatherAos4eUnits(
            regiments: MutableList<SubdivisionInterface>,
            unitsPerRegiment: MutableMap<String, List<WAOS4eUnit>>,
            allAos4Units: MutableList<WAOS4eUnit>,
            subdivisions: List<SubdivisionInterface>,
            parentName: String? = null
        ) {
            for (subdivision in subdivisions) {
                // The match ignores case, so "regiment" or "REGIMENT" in either the type or the
                // name also counts.
                if (subdivision.type.contains("Regiment", true) || subdivision.name.contains("Regiment", true)) {
                    regiments.add(subdivision)

                    // Order is this subdivision's units first, then depth-first below. For
                    // example, one direct unit plus a child holding two gives a list of three.
                    val regimentUnits = mutableListOf<WAOS4eUnit>().apply {
                        addAll(
                            subdivision.units.filterIsInstance<WAOS4eUnit>()
                        )
                    }

                    // Nested subdivisions are folded into this regiment even if they mention
                    // "Regiment" themselves. They are never recorded as separate regiments.
                    fun gatherRegimentUnits(subs: List<SubdivisionInterface>) {
                        subs.forEach { s ->
                            regimentUnits.addAll(
                                s.units.filterIsInstance<WAOS4eUnit>()
                            )
                            gatherRegimentUnits(s.subdivisions)
                        }
                    }
                    gatherRegimentUnits(subdivision.subdivisions)

                    // Keyed by name, so a later regiment with the same name replaces this entry.
                    // Both still stay in regiments and allAos4Units.
                    unitsPerRegiment[subdivision.name] = regimentUnits
                    allAos4Units.addAll(regimentUnits)
                } else {
                    // Only the direct units are added here. Deeper units come from the recursive
                    // call.
                    allAos4Units.addAll(subdivision.units.filterIsInstance<WAOS4eUnit>())
                    gatherAos4eUnits(
                        regiments,
                        unitsPerRegiment,
                        allAos4Units,
                        subdivision.subdivisions,
                        subdivision.name
                    )
                }
            }
        }

        private fun gatherAos4eWeaponUnits(
            allAos4Units: MutableList<WAOS4eUnit>,
            subdivisions: List<SubdivisionInterface>
        ) {
            // Collects every WAOS4eUnit in the tree depth-first. Units of other types are skipped
            // and duplicates are kept.
            subdivisions.forEach { subdivision ->
                allAos4Units.addAll(subdivision.units.filterIsInstance<WAOS4eUnit>())

                gatherAos4eWeaponUnits(allAos4Units, subdivision.subdivisions)
            }
        }

        private fun gatherHh3eUnits(
            allHh3Units: MutableList<WHH3eUnit>,
            subdivisions: List<SubdivisionInterface>
        ) {
            subdivisions.forEach { subdivision ->
                allHh3Units.addAll(subdivision.units.filterIsInstance<WHH3eUnit>())

                gatherHh3eUnits(allHh3Units, subdivision.subdivisions)
            }
        }

        private fun gatherHh3eWeaponUnits(
            allHh3Units: MutableList<WHH3eUnit>,
            subdivisions: List<SubdivisionInterface>
        ) {
            subdivisions.forEach { subdivision ->
                allHh3Units.addAll(subdivision.units.filterIsInstance<WHH3eUnit>())

                gatherHh3eWeaponUnits(allHh3Units, subdivision.subdivisions)
            }
        }
    }
}
