package com.selvivia.forcescore.repository

import com.selvivia.forcescore.helpers.ForcesLog
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse

// Decides whether a repository's default branch has drifted far enough past
// its pinned release tag to be preferred over the release.
object ReleaseDrift {

    // Commits ahead of the pinned release at which the branch is preferred.
    const val COMMITS_AHEAD_THRESHOLD = 10

    // 180 days — used when no commit count is known, comparing release and
    // branch head dates instead.
    const val FALLBACK_AGE_MS = 180L * 24 * 60 * 60 * 1000

    const val NEW_COMMITS_AVAILABLE = "new commits available"

    fun prefersBranch(commitsAhead: Int?, releaseMs: Long?, headMs: Long?): Boolean {
        return when {
            // A known commit count decides alone, even when both dates are given: 10 ahead prefers
            // the branch, 9 does not.
            commitsAhead != null -> commitsAhead >= COMMITS_AHEAD_THRESHOLD
            // Strictly greater, so a head exactly 180 days after the release still keeps the
            // release.
            releaseMs != null && headMs != null -> headMs - releaseMs > FALLBACK_AGE_MS
            // Neither a commit count nor both dates — no signal either way.
            else -> false
        }
    }

    // How many commits the head of the default branch is ahead of [tag]. Tries
    // main first, then master; any failure moves on to the next candidate, and
    // null is returned when neither can be compared.
    suspend fun fetchCommitsAhead(client: HttpClient, githubUrl: String, tag: String): Int? {
        val path = githubUrl.removePrefix("https://github.com/").removePrefix("http://github.com/").removeSuffix("/")
        val segments = path.split("/")
        if (segments.size < 2 || tag.isBlank()) return null
        // Only the first two segments are used; any deeper path is ignored.
        val (owner, repo) = segments

        for (branch in listOf("main", "master")) {
            try {
                val dto: GitHubCompareDTO = client.get(
                    "https://api.github.com/repos/$owner/$repo/compare/$tag...$branch"
                ).body()
                ForcesLog.d("ReleaseDrift: $repo $branch is ${dto.aheadBy} commits ahead of $tag")
                // The first branch that compares wins, so main is used over master when both
                // exist.
                return dto.aheadBy
            } catch (_: Exception) {
                /* try the next candidate branch, or give up */
            }
        }
        ForcesLog.d("ReleaseDrift: could not compare $tag against a branch for $githubUrl")
        return null
    }

}
