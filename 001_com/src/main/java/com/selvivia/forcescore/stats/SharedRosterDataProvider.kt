/*
 * Loads every stored roster file, decodes each as JSON or XML, and reduces it to a summary through
 * the extractor. A file that throws while decoding or extracting is logged and dropped, so the
 * result can be shorter than the input while keeping the provider's order.
 */
package com.selvivia.forcescore.stats

import com.selvivia.bsparse.BSParseK
import com.selvivia.forcescore.helpers.ForcesLog

/**
 * Shared [RosterDataProvider] implementation that parses rosters via
 * [BSParseK] and extracts a [RosterSummary] using [RosterSummaryExtractor].
 */
class SharedRosterDataProvider(
    private val contentProvider: RosterFileContentProvider
) : RosterDataProvider {

    /**
     * One parser instance is reused for every file on every call.
     */
    private val parser = BSParseK()

    override suspend fun getAllRosterSummaries(): List<RosterSummary> {
        val contents = contentProvider.getAllRosterFileContents()
        return contents.mapNotNull { content ->
            try {
                // JSON is chosen by a ".json" extension or by content whose first non-whitespace
                // character is "{"; everything else goes to the XML decoder.
                val roster = if (content.filename.endsWith(".json", ignoreCase = true) ||
                    content.xmlContent.trimStart().startsWith("{")
                ) {
                    parser.decodeJson(content.xmlContent)
                } else {
                    parser.decode(content.xmlContent)
                }
                RosterSummaryExtractor.extract(roster)
            } catch (e: Exception) {
                ForcesLog.d("FORCES: Failed to parse roster '${content.filename}': ${e.message}")
                // Null makes mapNotNull skip this file instead of failing the whole list.
                null
            }
        }
    }
}
