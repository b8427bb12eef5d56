/*
 * Enumerates three CSV data kinds: factions, stratagems and detachments.
 */
package com.selvivia.forcesmodels.network

enum class CsvType {
    FACTIONS,
    STRATAGEMS,
    DETACHMENTS
}
