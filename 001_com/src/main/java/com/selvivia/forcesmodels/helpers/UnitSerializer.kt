package com.selvivia.forcesmodels.helpers

import com.selvivia.forcescore.export.ExportGranularity
import com.selvivia.forcescore.export.RosterTextExporter
import com.selvivia.forcesmodels.GenericUnit

/**
 * Utility class for serializing units to text format
 */
object UnitSerializer {

    /**
     * Serializes a unit to plain text format
     */
    fun serializeUnit(unit: GenericUnit): String {
        return buildString {
            appendLine("=== UNIT DATA ===")
            appendLine()
            appendLine("Name: ${unit.name}")
            appendLine("Game System: ${unit.gameSystem.displayName}")
            // Null and blank names are skipped here, and getBriefSummary likewise falls back to
            // the unit's name for them.
            if (!unit.customName.isNullOrBlank()) {
                appendLine("Custom Name: ${unit.customName}")
            }
            appendLine()
            appendLine("Costs:")
            appendLine("- Primary Cost: ${unit.primaryCost}")
            // Null and empty costs are omitted, but a whitespace-only cost is still printed.
            unit.secondaryCost?.takeIf { it.isNotEmpty() }?.let { appendLine("- Secondary Cost: $it") }

            appendLine()

            // Full unit export from the roster text exporter
            append(RosterTextExporter.exportUnit(unit, ExportGranularity.FULL))
        }
    }

    /**
     * Serializes multiple units with separators
     */
    fun serializeUnits(units: List<GenericUnit>): String {
        // An empty list yields an empty string.
        return buildString {
            units.forEachIndexed { index, unit ->
                if (index > 0) {
                    // The separator goes only between units; the row of 50 '=' is followed by a
                    // blank line.
                    appendLine("\n" + "=".repeat(50) + "\n")
                }
                append(serializeUnit(unit))
            }
        }
    }

    /**
     * Serializes a brief summary of a unit (for lists)
     */
    fun getBriefSummary(unit: GenericUnit): String {
        return buildString {
            append(unit.customName?.takeIf { it.isNotBlank() } ?: unit.name)
            append(" (${unit.primaryCost} pts)")
            unit.secondaryCost?.takeIf { it.isNotEmpty() }?.let { append(" [$it]") }
        }
    }
}
