package com.selvivia.forcesmodels.stratagems

/**
 * Parses pipe-delimited exports. Each parser checks only the first line for a header, and blank
 * lines never produce a record.
 */
class StratagemsCsvParser {

    fun parseDetachmentsCsv(csvContent: String): List<DetachmentData> {
        val lines = csvContent.lines()
        // String.lines() returns at least one element, so empty content reaches the loop as one
        // blank line, which is counted as skipped.
        if (lines.isEmpty()) return emptyList()
        // The header is recognised by "faction_id" anywhere in the first line, not only at its
        // start.
        val hasHeader = lines.first().contains("faction_id")
        val dataLines = if (hasHeader) lines.drop(1) else lines

        var skippedCount = 0
        var parsedCount = 0

        val detachments = dataLines.mapNotNull { line ->
            if (line.isBlank()) {
                skippedCount++
                return@mapNotNull null
            }
            // The split runs outside the try, so only record building is guarded.
            val parts = splitCsvLine(line)
            try {
                // Seven parts come back only when the line has at least seven pipes. Any shorter
                // line returns five or fewer parts.
                if (parts.size < 7) {
                    com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser] Skipped line with insufficient parts (${parts.size} < 7)")
                    com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser]   Line preview: ${line.take(200)}")
                    skippedCount++
                    null
                } else {
                    // Index 5 is the text between the third-last and second-last pipes.
                    val detachmentName = parts[5].trim()
                    if (detachmentName.isEmpty()) {
                        com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser] Skipped detachment with empty name: factionId=${parts.getOrNull(1)}, abilityName=${parts.getOrNull(2)}")
                        skippedCount++
                        null
                    } else {
                        parsedCount++
                        DetachmentData(
                            // index 5 = detachment name
                            id = parts[6].trim(),
                            factionId = parts[1].trim(),
                            name = detachmentName
                        )
                    }
                }
            } catch (e: Exception) {
                com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser] Exception parsing detachment line: ${e.message}")
                com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser]   Line preview: ${line.take(200)}")
                com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser]   Parts count: ${parts.size}")
                if (parts.size >= 7) {
                    com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser]   Parts[5] (detachment): '${parts.getOrNull(5)}'")
                    com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser]   Parts[6] (detachment_id): '${parts.getOrNull(6)}'")
                }
                skippedCount++
                null
            }
        }

        com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser] parseDetachmentsCsv complete:")
        // The total includes the header line, while parsed plus skipped covers only the data
        // lines.
        com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser]   Total lines: ${lines.size}")
        com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser]   Parsed: $parsedCount")
        com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser]   Skipped: $skippedCount")

        return detachments
    }

    fun parseFactionsCsv(csvContent: String): List<FactionData> {
        val lines = csvContent.lines()
        if (lines.isEmpty()) return emptyList()
        val hasHeader = lines.first().startsWith("id|")
        val dataLines = if (hasHeader) lines.drop(1) else lines
        return dataLines.mapNotNull { line ->
            if (line.isBlank()) return@mapNotNull null
            // This is a plain split with no pipe tolerance. Columns beyond the third are ignored.
            val parts = line.split("|")
            if (parts.size >= 3) {
                FactionData(
                    id = parts[0].trim(),
                    name = parts[1].trim(),
                    link = parts[2].trim()
                )
            } else null
        }
    }

    fun parseStratagemsCsv(csvContent: String): List<StratagemData> {
        val lines = csvContent.lines()
        if (lines.isEmpty()) return emptyList()
        val hasHeader = lines.first().startsWith("faction_id|")
        val dataLines = if (hasHeader) lines.drop(1) else lines
        var skippedCount = 0
        var parsedCount = 0
        val stratagems = dataLines.mapNotNull { line ->
            if (line.isBlank()) {
                skippedCount++
                return@mapNotNull null
            }
            try {
                val parts = splitStratagemCsvLine(line)
                if (parts.size < 11) {
                    com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser] Skipped stratagem line with insufficient parts (${parts.size} < 11)")
                    com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser]   Line preview: ${line.take(200)}")
                    skippedCount++
                    null
                } else {
                    parsedCount++
                    StratagemData(
                        factionId = parts[0].trim(),
                        detachmentId = parts[1].trim(),
                        detachment = parts[2].trim().takeIf { it.isNotEmpty() },
                        id = parts[3].trim(),
                        cpCost = parts[4].trim().toIntOrNull() ?: 0,
                        name = parts[5].trim(),
                        type = parts[6].trim(),
                        turn = parts[7].trim(),
                        phase = parts[8].trim(),
                        descriptionHtml = parts[9].trim(),
                        legend = parts[10].trim()
                    )
                }
            } catch (e: Exception) {
                com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser] Exception parsing stratagem line: ${e.message}")
                com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser]   Line preview: ${line.take(200)}")
                skippedCount++
                null
            }
        }

        com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser] parseStratagemsCsv complete:")
        com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser]   Total lines: ${lines.size}")
        com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser]   Parsed: $parsedCount")
        com.selvivia.forcescore.helpers.ForcesLog.d("[StratagemsCsvParser]   Skipped: $skippedCount")

        return stratagems
    }

    /**
     * Takes the first four fields from the left and three from the right, so field 4 may itself
     * contain pipes. Text after the last pipe is dropped. For "a|b|c|d|x|y|e|f|g" the result is a,
     * b, c, d, "x|y", e, f.
     */
    private fun splitCsvLine(line: String): List<String> {
        val parts = mutableListOf<String>()
        var pipeCount = 0
        var lastPipePos = -1
        var fourthPipePos = -1
        val length = line.length

        for (i in 0 until length) {
            if (line[i] == '|') {
                pipeCount++
                if (pipeCount == 4) {
                    fourthPipePos = i
                    break
                }
                lastPipePos = i
            }
        }

        // With fewer than four pipes there can never be seven parts, so the caller skips the line.
        if (pipeCount < 4) {
            return line.split('|')
        }

        // First four fields
        var currentPos = 0
        pipeCount = 0
        for (i in 0 until length) {
            if (line[i] == '|') {
                parts.add(line.substring(currentPos, i))
                currentPos = i + 1
                pipeCount++
                if (pipeCount == 4) {
                    break
                }
            }
        }

        var lastPipe = -1
        var secondLastPipe = -1
        var thirdLastPipe = -1

        // Scanning from the end keeps pipes inside the middle field from shifting the trailing
        // fields.
        for (i in length - 1 downTo 0) {
            if (line[i] == '|') {
                if (lastPipe == -1) {
                    lastPipe = i
                } else if (secondLastPipe == -1) {
                    secondLastPipe = i
                } else {
                    thirdLastPipe = i
                    break
                }
            }
        }

        // Add middle parts
        if (thirdLastPipe > fourthPipePos && secondLastPipe > thirdLastPipe && lastPipe > secondLastPipe) {
            parts.add(line.substring(fourthPipePos + 1, thirdLastPipe))
            parts.add(line.substring(thirdLastPipe + 1, secondLastPipe)) // detachment
            parts.add(line.substring(secondLastPipe + 1, lastPipe)) // detachment_id
        } else {
            // This fallback gives five parts, which the caller rejects.
            val current = line.substring(fourthPipePos + 1)
            parts.add(current)
        }

        return parts
    }

    /**
     * Splits on the first ten pipes and keeps everything after the tenth as the eleventh field,
     * pipes included.
     */
    private fun splitStratagemCsvLine(line: String): List<String> {
        val parts = mutableListOf<String>()
        var currentPos = 0
        var pipeCount = 0
        val length = line.length

        for (i in 0 until length) {
            if (line[i] == '|') {
                parts.add(line.substring(currentPos, i))
                currentPos = i + 1
                pipeCount++

                if (pipeCount == 10) {
                    // Only trailing pipes are removed. For "...|trig|x|" the last field is
                    // "trig|x".
                    val lastPart = line.substring(currentPos).trimEnd('|')
                    parts.add(lastPart)
                    break
                }
            }
        }

        // With fewer than ten pipes, the text after the last pipe is never added, so the size
        // equals the pipe count and the row is skipped.
        return parts
    }
}
