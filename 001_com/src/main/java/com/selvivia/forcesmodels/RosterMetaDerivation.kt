package com.selvivia.forcesmodels

/** Helpers for deriving roster metadata strings from roster content. */
object RosterMetaDerivation {
    /**
     * Returns display-ready metadata extracted from [content], or null if parsing fails.
     */
    fun derive(content: String, isJson: Boolean): DerivedRosterMeta? {
        // Any Throwable, including errors as well as exceptions, makes the whole derivation return
        // null.
        val force = try {
            // Uses the generic fallback, so unsupported game systems still derive metadata.
            RosterParser.parseForceOrGeneric(content, isJson)
        } catch (ex: Throwable) {
            return null
        }
        // A blank name becomes null.
        val catalogueName = force.roster.name.ifBlank { null }
        // With no subdivisions this is an empty string, not null.
        val detachmentName = force.subdivisions.joinToString(", ") { it.force.catalogueName }
        // A cost of zero is reported as absent, e.g. 0 gives null and 150 gives "150".
        val pointsCost = force.primaryCost.takeIf { it != 0 }?.toString()
        val ruleSetName = force.roster.customNotes
        return DerivedRosterMeta(catalogueName, detachmentName, pointsCost, ruleSetName)
    }
}
