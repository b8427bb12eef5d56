package com.selvivia.forcescore.reporting

import io.ktor.http.encodeURLParameter

/**
 * Builds a `github.com/<owner>/<repo>/issues/new?title=…&body=…` URL from the catalogue's repository
 * record, so the report can be reviewed and submitted in a browser.
 */
object BSDataIssueLink {

    /** Body size in bytes above which the body is cut short and marked as truncated. */
    private const val BODY_LIMIT = 6000

    fun build(
        category: DataIssueCategory,
        details: String,
        context: DataIssueContextDTO,
        appVersion: String,
        platform: String,
    ): String? {
        // Without a GitHub repository URL there is nowhere to file the issue, so no link is
        // returned.
        val (owner, repo) = repository(context.repository?.githubUrl) ?: return null

        // The issue title names the most specific thing known: selection, search term, catalogue or game system.
        val subject = context.selectionPath?.lastOrNull()
            ?: context.searchTerm?.let { "\"$it\"" }
            ?: context.catalogueName
            ?: context.gameSystemName
        // gameSystemName is passed to inline, which takes a non-null String, so subject always has
        // a value.
        val title = "[Forces] ${category.displayName}: ${inline(subject)}"

        val lines = buildList {
            add("**Reported through the Forces app.** Category: **${category.displayName}**.")
            add("")
            add("### What's wrong")
            add("")
            add(details.trim().ifEmpty { "_(no details given)_" })
            add("")
            add("### Where")
            add("")
            add("| | |")
            add("|---|---|")
            add("| Game system | ${inline(context.gameSystemName)} |")
            context.catalogueName?.let { add("| Catalogue | ${inline(it)} |") }
            context.selectionPath?.takeIf { it.isNotEmpty() }?.let { path ->
                add("| Selection | ${path.joinToString(" › ") { inline(it) }} |")
            }
            // Backticks are removed so the id cannot close its code span early.
            context.entryId?.let { add("| Entry id | `${it.replace("`", "")}` |") }
            context.searchTerm?.let { add("| Searched for | ${inline(it)} |") }
            context.validationMessage?.let { add("| Validation message | ${inline(it)} |") }
            context.repository?.let { repo ->
                val revision = buildString {
                    append(repo.version?.let { inline(it) } ?: "unknown")
                    repo.commitSha?.takeIf { it.isNotBlank() }?.let { append(" · `${it.take(12)}`") }
                }
                add("| Data version | $revision |")
            }
            add("| App | Forces ${inline(appVersion)} · ${inline(platform)} |")
        }

        var body = lines.joinToString("\n")
        // Measured in UTF-8 bytes, the form the body is percent-encoded from.
        if (body.encodeToByteArray().size > BODY_LIMIT) {
            body = takeUtf8Bytes(body, BODY_LIMIT) + "\n\n_(truncated)_"
        }

        // Owner and repo go in unencoded; repository admits only characters valid in a path
        // segment.
        return "https://github.com/$owner/$repo/issues/new" +
            "?title=${title.encodeURLParameter()}" +
            "&body=${body.encodeURLParameter()}"
    }

    /** `https://github.com/owner/repo[.git]` → `owner` to `repo`; null for anything that isn't GitHub. */
    fun repository(url: String?): Pair<String, String>? {
        if (url == null) return null
        val stripped = url.trim()
            .removePrefix("https://")
            .removePrefix("http://")
        val host = stripped.substringBefore('/').lowercase()
        if (host != "github.com" && host != "www.github.com") return null

        // With no slash this is empty; empty parts from doubled or trailing slashes are dropped,
        // so "github.com/o/r.git/" gives o and r.
        val segments = stripped.substringAfter('/', "").split('/').filter { it.isNotEmpty() }
        if (segments.size < 2) return null
        val owner = segments[0]
        val repo = segments[1].removeSuffix(".git")

        // Owner and repo may only hold letters, digits, '.', '_' and '-', and must not be "." or "..".
        val ok = Regex("^[A-Za-z0-9._-]+$")
        // "." and ".." pass the pattern but would act as path steps in the issue URL.
        if (!ok.matches(owner) || !ok.matches(repo) || owner == "." || owner == ".." || repo == "." || repo == "..") {
            return null
        }
        return owner to repo
    }

    /** Longest prefix of [text] whose UTF-8 size fits in [limit] bytes, never splitting a surrogate pair. */
    private fun takeUtf8Bytes(text: String, limit: Int): String {
        var bytes = 0
        var i = 0
        while (i < text.length) {
            val c = text[i]
            val pair = c.isHighSurrogate() && i + 1 < text.length && text[i + 1].isLowSurrogate()
            val size = when {
                pair -> 4
                c.code < 0x80 -> 1
                c.code < 0x800 -> 2
                else -> 3
            }
            if (bytes + size > limit) break
            bytes += size
            i += if (pair) 2 else 1
        }
        return text.substring(0, i)
    }

    /** Flattens line breaks and escapes table pipes so the value fits in a single markdown table cell. */
    private fun inline(text: String): String =
        text.replace("\r", " ").replace("\n", " ").replace("|", "\\|").trim()
}
