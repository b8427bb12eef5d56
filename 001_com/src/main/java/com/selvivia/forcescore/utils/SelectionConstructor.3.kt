package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.forcescore.helpers.ForcesLog

object SelectionConstructor {

    // ------------------------------------------------------------------
    // Selection-time default resolution
    // ------------------------------------------------------------------

    /**
     * This group's default, resolved to the id of one of its members.
     *
     * A declared default that names a member entry or link is returned as is; one that
     * names the target of a link resolves to that link's id. When the default names no
     * member, and the group's auto-added minimum is above zero, the best eligible entry
     * or link is taken instead, as NewRecruit does. Otherwise there is no default.
     */
    private fun resolvedDefaultId(
        group: SelectionEntryGroupVO,
        resources: RosterEditingResourcesInterface? = null
    ): String? {
        // A blank or "none" default returns null here, so no fallback is chosen even when the
        // group has a positive minimum.
        val declared = group.defaultSelectionEntryId
            ?.takeIf { it.isNotBlank() && it != "none" }
            ?: return null

        val entries = group.selectionEntries?.filterIsInstance<SelectionEntryVO>().orEmpty()
        val links = group.entryLinks?.filterIsInstance<EntryLinkVO>().orEmpty()

        if (entries.any { it.id == declared }) return declared
        if (links.any { it.id == declared }) return declared
        // A default naming a link's target resolves to the link's own id, so callers always get a
        // member id.
        links.find { it.targetId == declared }?.let { return it.id }

        // Takes the largest numeric value among auto-add constraints; unparsable values are
        // dropped and "1.9" truncates to 1. No such constraint gives 0.
        val groupMin = group.constraints?.filterIsInstance<ConstraintVO>()
            ?.filter { shouldAutoAdd(it, group.id) }
            ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
            ?.maxOrNull() ?: 0

        if (groupMin <= 0) return null

        val candidates =
            entries.mapNotNull { e ->
                eligible(
                    groupMin, e.id,
                    e.name, e.hidden,
                    e.constraints?.filterIsInstance<ConstraintVO>().orEmpty()
                )
            } +
            links.mapNotNull { l ->
                eligible(
                    groupMin,
                    l.id, l.name,
                    l.hidden,
                    l.constraints?.filterIsInstance<ConstraintVO>().orEmpty()
                )
            }
        // On ties the earlier candidate is kept, so entries win over links of equal rank.
        val chosen = candidates.minWithOrNull { a, b -> pickBetter(links, entries, resources, a, b) }
        if (chosen != null) {
            ForcesLog.d(
                "        Group '${group.name}' default '$declared' names no member; " +
                    "taking '${chosen.second}' as NewRecruit does"
            )
        }
        return chosen?.first
    }

    // Compares strings case-insensitively, putting embedded digit runs in numeric order.
    private fun naturalCompare(a: String, b: String): Int {
        // Splits into alternating digit and text runs, e.g. "Squad 10" gives ["squad ", "10"].
        val ta = ("\\d+|\\D+".toRegex().findAll(a.lowercase()).map { it.value }).toList()
        val tb = ("\\d+|\\D+".toRegex().findAll(b.lowercase()).map { it.value }).toList()
        val n = minOf(ta.size, tb.size)
        for (i in 0 until n) {
            val x = ta[i]; val y = tb[i]
            val cmp = if (x[0].isDigit() && y[0].isDigit()) compareDigitRuns(x, y)
                      else x.compareTo(y)
            if (cmp != 0) return cmp
        }
        // When all shared runs match, fewer runs sorts first.
        return ta.size - tb.size
    }

    // Numeric comparison of two digit-only strings without Int overflow.
    private fun compareDigitRuns(x: String, y: String): Int {
        // Leading zeros are stripped, so "007" equals "7" and "000" becomes "0".
        val xs = x.trimStart('0').ifEmpty { "0" }
        val ys = y.trimStart('0').ifEmpty { "0" }
        // More significant digits means larger, e.g. "100" beats "99" without parsing.
        if (xs.length != ys.length) return xs.length - ys.length
        return xs.compareTo(ys)
    }
}
