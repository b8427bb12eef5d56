package com.selvivia.forcescore.repository

// Repository file classification helpers.
object RepositoryFileClassifier {

    const val GAME_SYSTEM_TOP_KEY = "gameSystem"
    const val CATALOGUE_TOP_KEY = "catalogue"

    // Bytes read from the start of a .json file to classify it by its top-level key.
    const val HEAD_BYTES = 256

    private const val GST = ".gst"
    private const val CAT = ".cat"
    private const val CATZ = ".catz"
    private const val JSON = ".json"

    fun jsonTopKey(head: String): String? = when {
        // The game-system key is checked first, so a head holding both quoted keys counts as a
        // game system.
        head.contains("\"$GAME_SYSTEM_TOP_KEY\"") -> GAME_SYSTEM_TOP_KEY
        head.contains("\"$CATALOGUE_TOP_KEY\"") -> CATALOGUE_TOP_KEY
        else -> null
    }

    // A system may appear as both <Name>.gst and <Name>.json. Keep the .gst,
    // drop the redundant .json twin.
    fun gameSystemFilenames(
        filenames: List<String>,
        readJsonHead: (String) -> String,
    ): List<String> {
        val names = filenames.toHashSet()
        return filenames.filter { name ->
            when {
                name.endsWith(GST) -> true
                name.endsWith(JSON) -> {
                    val base = name.dropLast(JSON.length)
                    // The twin check runs first, so readJsonHead is skipped when X.gst exists;
                    // X.gst plus X.json keeps only X.gst.
                    base + GST !in names && jsonTopKey(readJsonHead(name)) == GAME_SYSTEM_TOP_KEY
                }
                else -> false
            }
        }
    }

    // Same dedupe as game systems, but a catalogue may be a .cat or a .catz,
    // so a .json twin of either is dropped.
    fun catalogueFilenames(
        filenames: List<String>,
        readJsonHead: (String) -> String,
    ): List<String> {
        val names = filenames.toHashSet()
        return filenames.filter { name ->
            when {
                name.endsWith(CAT) || name.endsWith(CATZ) -> true
                name.endsWith(JSON) -> {
                    val base = name.dropLast(JSON.length)
                    // A .json is kept only if neither X.cat nor X.catz exists, and its head is
                    // read only then.
                    base + CAT !in names
                        && base + CATZ !in names
                        && jsonTopKey(readJsonHead(name)) == CATALOGUE_TOP_KEY
                }
                else -> false
            }
        }
    }

    // Bytes read from the start and the end of a file when sniffing its game system id.
    const val ID_HEAD_BYTES = 8 * 1024
    const val ID_TAIL_BYTES = 32 * 1024

    /**
     * The key's closing quote is optional, and the captured id stops at the next double quote.
     */
    private val GAME_SYSTEM_ID = Regex(
        """gameSystemId"?\s*[:=]\s*"([^"]*)"""")

    // Matches both the JSON form `"gameSystemId": "..."` and the attribute form
    // `gameSystemId="..."`; a blank id counts as not found.
    private fun findGameSystemId(text: String): String? =
        GAME_SYSTEM_ID.find(text)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }

    fun gameSystemIdOf(head: String, tail: String): String? =
        findGameSystemId(head) ?: findGameSystemId(tail)

    // Catalogues whose game system id matches [gameSystemId]. The id is sniffed
    // from the head, then the tail; if neither yields one, `parsedGameSystemId`
    // supplies it instead of dropping the catalogue.
    fun catalogueNamesMatching(
        catalogueNames: List<String>,
        gameSystemId: String,
        readHead: (String) -> String,
        readTail: (String) -> String,
        parsedGameSystemId: (String) -> String?,
    ): List<String> = catalogueNames.filter { name ->
        val sniffed = gameSystemIdOf(readHead(name), "") ?: gameSystemIdOf("", readTail(name))
        // A sniffed id that differs excludes the catalogue without consulting parsedGameSystemId.
        if (sniffed != null) sniffed == gameSystemId
        else parsedGameSystemId(name) == gameSystemId
    }
}
