package com.selvivia.forcescore.rosterimport.aosapp

import com.selvivia.forcescore.rosterimport.newrecruit.NewRecruitAoS4RosterImporter

/**
 * Builds an AoS4 roster from AoS app export text, reusing the NewRecruit importer.
 */
object AosAppRosterImporter {
    /**
     * Only the parsing differs from NewRecruit. Matching and roster building go through
     * importParsed.
     */
    fun import(request: NewRecruitAoS4RosterImporter.ImportRequest): NewRecruitAoS4RosterImporter.ImportResult =
        NewRecruitAoS4RosterImporter.importParsed(AosAppExportParser.parse(request.text), request)
}
