/*
 * Turns a force into a flat map of strings: subdivision types, per-name unit counts, detachment
 * names, per-unit upgrade loadouts, the primary cost and its limit. genericMakeReport walks each
 * top-level subdivision depth-first through collectUnitsRecursively. That walk appends into four
 * collections created once per report and shared across the whole recursion. They are then joined
 * with commas, or semicolons for loadouts. Names pass through encodeUnitName, which
 * percent-escapes the delimiter characters among others. No state outlives a call.
 */
package com.selvivia.forcescore.helpers

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.SubdivisionInterface
import com.selvivia.forcesmodels.cost.CostDisplay

class ArmyReportFactory {
    companion object {

        fun makeReport(army: ForceInterface) : Map<String, String> {
            return genericMakeReport(army)
        }

        private fun collectUnitsRecursively(
            detachment: SubdivisionInterface,
            types: MutableList<String>,
            units: MutableMap<String, Int>,
            detachments: MutableList<String>,
            loadouts: MutableList<String>,
        ) {
            val type = detachment.type
            // Added once for every subdivision visited, nested ones included, and never
            // deduplicated.
            types.add(type)
            for (detachment in detachment.detachmentNames) {
                // Duplicates stay here and are removed only when the report joins them with
                // distinct().
                detachments.add(encodeUnitName(detachment))
            }
            for (unit in detachment.units) {
                // Counts are keyed by the raw name in first-seen order, so two units named "Guard"
                // end up as "x2(Guard)".
                if (!units.keys.contains(unit.name)) {
                    units[unit.name] = 0;
                }

                units[unit.name] = units[unit.name]!! + 1

                // Loadouts are recorded per unit instance, not merged across units sharing a name,
                // and a unit without upgrades adds nothing.
                val topLevelOptions = collectTopLevelOptions(unit)
                if (topLevelOptions.isNotEmpty()) {
                    val loadout = topLevelOptions.joinToString(",") {
                        val (n, c) = it
                        "x$c(${encodeUnitName(n)})"
                    }
                    // For example, unit "Tank A" with two "Gun" upgrades gives
                    // "Tank%20A{x2(Gun)}".
                    loadouts.add("${encodeUnitName(unit.name)}{$loadout}")
                }
            }
            // Preorder: this subdivision's units are recorded before those of its children.
            for (sub in detachment.subdivisions) {
                collectUnitsRecursively(sub, types, units, detachments, loadouts)
            }
        }

        /**
         * Sums the counts of the unit's direct "upgrade" selections by name and
         * returns them as (name, count) pairs in first-seen order.
         */
        private fun collectTopLevelOptions(unit: GenericUnit): List<Pair<String, Int>> {
            val counts = LinkedHashMap<String, Int>()
            // Null selections are treated as none.
            for (child in unit.selection.selections ?: emptyList<SelectionVO>()) {
                if (child.type != "upgrade") continue
                if (child.name.isBlank()) continue
                // A number that does not parse as an integer counts as 1, so "3" adds 3 and ""
                // adds 1.
                val amount = child.number.toIntOrNull() ?: 1
                counts[child.name] = (counts[child.name] ?: 0) + amount
            }
            return counts.map { it.key to it.value }
        }

        private fun genericMakeReport(force: ForceInterface) : Map<String,String> {
            val types = ArrayList<String>()
            val units = LinkedHashMap<String, Int>()
            val detachments = ArrayList<String>()
            val loadouts = ArrayList<String>()

            // Every top-level subdivision feeds the same accumulators, so counts and lists span
            // the whole force.
            for (detachmentCode in force.subdivisions) {
                collectUnitsRecursively(detachmentCode, types, units, detachments, loadouts)
            }

            val unitsList = ArrayList<String>()
            for (name in units.keys) {
                // Names are escaped only here, after counting by raw name.
                unitsList.add("x${units[name]}(${encodeUnitName(name)})")
            }

            // An empty string stands for no usable limit.
            val pointsLimit = primaryCostLimit(force)?.toString() ?: ""

            // Loadouts use ";" because each loadout already contains commas between its options.
            return mapOf(
                "types" to types.joinToString(","),
                "units" to unitsList.joinToString(","),
                "detachments" to detachments.distinct().joinToString(","),
                "loadouts" to loadouts.joinToString(";"),
                "points" to "${force.primaryCost}",
                "pointsLimit" to pointsLimit
            )
        }

        /**
         * The roster's primary cost limit, or null when it is missing or not
         * positive. The limit is resolved through [CostDisplay] rather than
         * matched by text.
         */
        private fun primaryCostLimit(force: ForceInterface): Int? {
            // Only the first limit of the primary kind is used, and missing limits yield null.
            val value = force.roster.costLimits
                ?.firstOrNull { CostDisplay.matches(it.name, force.gameSystem, CostDisplay.Kind.Primary) }
                ?.value
                ?: return null
            // Parsing as a double accepts "2000.0"; a value that is not a number yields null.
            val parsed = value.toDoubleOrNull() ?: return null
            // Truncates rather than rounds, so "1999.9" gives 1999, while "0" and negatives give
            // null.
            return parsed.toInt().takeIf { it > 0 }
        }

        /**
         * "%" itself is not replaced, so the escapes inserted by earlier replacements are never
         * escaped again.
         */
        private fun encodeUnitName(name: String): String = name
            .replace(" ", "%20")
            .replace("&", "%26")
            .replace("'", "%27")
            .replace("\"", "%22")
            .replace("<", "%3C")
            .replace(">", "%3E")
            .replace("#", "%23")
            .replace("?", "%3F")
            .replace("/", "%2F")
            .replace(":", "%3A")
            .replace("@", "%40")
            .replace("!", "%21")
            .replace("$", "%24")
            .replace("(", "%28")
            .replace(")", "%29")
            .replace("*", "%2A")
            .replace("+", "%2B")
            .replace(",", "%2C")
            .replace(";", "%3B")
            .replace("=", "%3D")
            .replace("[", "%5B")
            .replace("]", "%5D")
            .replace("{", "%7B")
            .replace("}", "%7D")
            .replace("|", "%7C")
    }
}
