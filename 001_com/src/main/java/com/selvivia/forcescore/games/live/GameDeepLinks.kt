package com.selvivia.forcescore.games.live

/**
 * Builds and parses the app's game deep links.
 *
 * `forces://game/<id>/score` opens that game's scoring tracker.
 * `forces://game/<id>` opens the game without the tracker.
 */
object GameDeepLinks {
    /**
     * Everything after this prefix must be the numeric id, optionally followed by TRACKER_SUFFIX.
     */
    private const val PREFIX = "forces://game/"
    private const val TRACKER_SUFFIX = "/score"

    /** The deep-link URL for [gameId]'s scoring tracker, `forces://game/<id>/score`. */
    fun tracker(gameId: Long): String = "$PREFIX$gameId$TRACKER_SUFFIX"

    /** The deep-link URL for [gameId]'s game detail, `forces://game/<id>`. */
    fun game(gameId: Long): String = "$PREFIX$gameId"

    /**
     * What a `forces://game/…` URL asks the app to do.
     *
     * [gameId] is the game being opened. [opensTracker] is `true` for the
     * `forces://game/<id>/score` form and `false` for the bare
     * `forces://game/<id>` form.
     */
    data class Request(val gameId: Long, val opensTracker: Boolean)

    /**
     * Parses a `forces://game/…` [url] into a [Request], or `null` if it isn't a
     * recognised game deep link.
     *
     * Parsing is a prefix strip plus an optional `/score` suffix and a check
     * that the rest is a whole number.
     */
    fun parse(url: String): Request? {
        if (!url.startsWith(PREFIX)) return null
        val rest = url.removePrefix(PREFIX)
        val opensTracker = rest.endsWith(TRACKER_SUFFIX)
        val idPart = if (opensTracker) rest.removeSuffix(TRACKER_SUFFIX) else rest
        val gameId = idPart.toLongOrNull() ?: return null
        return Request(gameId, opensTracker)
    }
}
