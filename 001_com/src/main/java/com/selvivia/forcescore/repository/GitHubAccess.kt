package com.selvivia.forcescore.repository

/** GitHub API token sent with requests; empty unless GITHUB_TOKEN (env) or github.token (property) is set. */
val GITHUB_TOKEN: String = System.getenv("GITHUB_TOKEN") ?: System.getProperty("github.token") ?: ""

/**
 * Owner and repository of a GitHub URL such as https://github.com/owner/repo; only the first two
 * path segments count. Throws on a URL with fewer.
 */
fun String.toOwnerAndRepo(): Pair<String, String> {
    val parts = removePrefix("https://github.com/").removePrefix("http://github.com/").removeSuffix("/").split("/")
    require(parts.size >= 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) { "Invalid GitHub URL format. Expected: https://github.com/owner/repo" }
    return parts[0] to parts[1]
}
