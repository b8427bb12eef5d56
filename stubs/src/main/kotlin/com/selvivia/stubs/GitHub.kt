// Stands in for api.github.com (releases, commits, compare, zipball, contents), github.com archive zips,
// raw.githubusercontent.com files and the battlescribedata.appspot.com repository index.
// It holds made-up repositories: github.json names each one, the name the index lists it under ("indexName",
// the repository's name when unnamed), the folder of data/ that holds its files
// ("folder", data/gamesystem when unnamed), its commits (made over those files) and its releases; commit SHAs
// are computed from their content, archives are zipped on the fly from the files a commit holds.
// Other repositories' files are served from data/raw/{owner}/{repo}/{ref}/.
package com.selvivia.stubs

import io.ktor.http.ContentType
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.head
import kotlinx.serialization.json.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class GitHubStub(config: File, private val filesDir: File, private val rawDir: File) {

    class Commit(val sha: String, val message: String, val author: String, val date: String, val files: List<File>)
    class Release(val id: Long, val tag: String, val name: String, val body: String, val date: String, val commit: Commit, val prerelease: Boolean)
    class Repo(
        val owner: String, val name: String, val description: String, val branches: List<String>,
        val commits: List<Commit>, val releases: List<Release>, val dir: File, val indexName: String,
    ) {
        val head get() = commits.last()
        val url get() = "https://github.com/$owner/$name"
    }

    private val conf = readJson(config).objectOrEmpty()
    private val dataDir = config.parentFile
    private val repos: List<Repo> = conf["repos"].arr().map { load(it.objectOrEmpty()) }

    private fun load(r: JsonObject): Repo {
        val dir = r.str("folder")?.let { File(dataDir, it) } ?: filesDir
        val all = dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.toList()
        var parent = ""
        val commits = r["commits"].arr().map { c ->
            val o = c.objectOrEmpty()
            val names = o["files"]?.strs()
            val files = if (names == null) all else all.filter { it.name in names }
            val digest = MessageDigest.getInstance("SHA-1")
            digest.update((parent + o.str("message") + o.str("date")).toByteArray())
            files.forEach { digest.update(it.name.toByteArray()); digest.update(it.readBytes()) }
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            parent = sha
            Commit(sha, o.str("message") ?: "", o.str("author") ?: "", o.str("date") ?: "", files)
        }
        val releases = r["releases"].arr().mapIndexed { n, e ->
            val o = e.objectOrEmpty()
            val commit = commits[o["commit"].intOrNull() ?: (commits.size - 1)]
            Release(n + 1L, o.str("tag")!!, o.str("name") ?: o.str("tag")!!, o.str("body") ?: "", o.str("date") ?: commit.date, commit, o.str("prerelease") == "true")
        }.sortedByDescending { it.date }
        return Repo(r.str("owner")!!, r.str("repo")!!, r.str("description") ?: "", r["branches"].strs().ifEmpty { listOf("main") }, commits, releases, dir, r.str("indexName") ?: r.str("repo")!!)
    }

    private fun repo(owner: String?, name: String?) = repos.find { it.owner.equals(owner, true) && it.name.equals(name, true) }

    /** A branch, tag or (prefix of a) commit SHA, as GitHub resolves them. */
    private fun Repo.resolve(ref: String?): Commit? = when {
        // Every branch name, blank ref and HEAD resolve to the newest commit, whereas on GitHub
        // each branch has its own tip; a tag is only found when a release carries it, while GitHub
        // also resolves tags that have no release.
        ref.isNullOrBlank() || ref in branches || ref == "HEAD" -> head
        else -> releases.find { it.tag == ref }?.commit ?: commits.find { ref.length >= 4 && it.sha.startsWith(ref) }
    }

    /** The commits reachable from [c], newest first. */
    private fun Repo.history(c: Commit) = commits.take(commits.indexOf(c) + 1).reversed()

    private fun Repo.commitJson(c: Commit): Map<String, Any?> {
        val person = mapOf("name" to c.author, "email" to "${c.author.lowercase().replace(' ', '.')}@users.noreply.github.com", "date" to c.date)
        return mapOf(
            "sha" to c.sha,
            "commit" to mapOf("message" to c.message, "author" to person, "committer" to person),
            "html_url" to "$url/commit/${c.sha}",
            "parents" to commits.getOrNull(commits.indexOf(c) - 1)?.let { listOf(mapOf("sha" to it.sha)) }.orEmpty(),
        )
    }

    private fun Repo.releaseJson(r: Release) = mapOf(
        "id" to r.id, "tag_name" to r.tag, "name" to r.name, "body" to r.body,
        "published_at" to r.date, "created_at" to r.commit.date,
        "zipball_url" to "https://api.github.com/repos/$owner/$name/zipball/${r.tag}",
        "tarball_url" to "https://api.github.com/repos/$owner/$name/tarball/${r.tag}",
        "target_commitish" to branches.first(), "prerelease" to r.prerelease, "draft" to false,
        "html_url" to "$url/releases/tag/${r.tag}", "assets" to emptyList<Any>(),
    )

    private fun Repo.zip(c: Commit, folder: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("$folder/")); zip.closeEntry()
            c.files.forEach { f ->
                zip.putNextEntry(ZipEntry("$folder/" + f.relativeTo(dir).invariantSeparatorsPath))
                zip.write(f.readBytes()); zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    private fun <T> List<T>.page(perPage: String?, page: String?): List<T> {
        val size = (perPage?.toIntOrNull() ?: 30).coerceIn(1, 100)
        return drop(((page?.toIntOrNull() ?: 1).coerceAtLeast(1) - 1) * size).take(size)
    }

    fun Route.api() {
        get("/repos/{o}/{r}/releases") {
            val repo = repo(call.parameters["o"], call.parameters["r"]) ?: return@get call.notFound()
            val q = call.request.queryParameters
            call.respondJson(repo.releases.page(q["per_page"], q["page"]).map { repo.releaseJson(it) })
        }
        get("/repos/{o}/{r}/releases/latest") {
            val repo = repo(call.parameters["o"], call.parameters["r"]) ?: return@get call.notFound()
            val latest = repo.releases.firstOrNull { !it.prerelease } ?: return@get call.notFound()
            call.respondJson(repo.releaseJson(latest))
        }
        get("/repos/{o}/{r}/releases/tags/{tag}") {
            val repo = repo(call.parameters["o"], call.parameters["r"]) ?: return@get call.notFound()
            call.respondJson(repo.releases.find { it.tag == call.parameters["tag"] }?.let { repo.releaseJson(it) } ?: return@get call.notFound())
        }
        get("/repos/{o}/{r}/tags") {
            val repo = repo(call.parameters["o"], call.parameters["r"]) ?: return@get call.notFound()
            // GitHub pages this list 30 at a time and adds zipball, tarball and commit URLs to
            // each tag; here every release tag comes back at once with only its name and commit
            // SHA.
            call.respondJson(repo.releases.map { mapOf("name" to it.tag, "commit" to mapOf("sha" to it.commit.sha)) })
        }
        get("/repos/{o}/{r}/commits") {
            val repo = repo(call.parameters["o"], call.parameters["r"]) ?: return@get call.notFound()
            val q = call.request.queryParameters
            val start = repo.resolve(q["sha"]) ?: return@get call.notFound()
            val until = q["until"]
            val list = repo.history(start).filter { until == null || it.date <= until }
            call.respondJson(list.page(q["per_page"], q["page"]).map { repo.commitJson(it) })
        }
        get("/repos/{o}/{r}/commits/{ref}") {
            val repo = repo(call.parameters["o"], call.parameters["r"]) ?: return@get call.notFound()
            call.respondJson(repo.commitJson(repo.resolve(call.parameters["ref"]) ?: return@get call.notFound()))
        }
        get("/repos/{o}/{r}/compare/{range}") {
            val repo = repo(call.parameters["o"], call.parameters["r"]) ?: return@get call.notFound()
            val (b, h) = call.parameters["range"]!!.split("...").let { it.first() to it.getOrNull(1) }
            val base = repo.resolve(b) ?: return@get call.notFound()
            val head = repo.resolve(h) ?: return@get call.notFound()
            val ahead = repo.history(head).filter { it !in repo.history(base) }
            val behind = repo.history(base).count { it !in repo.history(head) }
            // GitHub's compare answer also carries the changed files, the merge base and the base
            // commit; this map holds only the status, the counts and the commits head is ahead by.
            call.respondJson(mapOf(
                "status" to when { ahead.isEmpty() && behind == 0 -> "identical"; behind == 0 -> "ahead"; ahead.isEmpty() -> "behind"; else -> "diverged" },
                "ahead_by" to ahead.size, "behind_by" to behind, "total_commits" to ahead.size,
                "commits" to ahead.reversed().map { repo.commitJson(it) },
            ))
        }
        get("/repos/{o}/{r}/zipball/{ref?}") {
            val repo = repo(call.parameters["o"], call.parameters["r"]) ?: return@get call.notFound()
            val c = repo.resolve(call.parameters["ref"]) ?: return@get call.notFound()
            // GitHub answers this API route with a redirect to a download host; here the zip bytes
            // are sent directly.
            call.respondBytes(repo.zip(c, "${repo.owner}-${repo.name}-${c.sha.take(7)}"), ContentType.Application.Zip)
        }
        get("/repos/{o}/{r}/contents/{path...}") {
            val o = call.parameters["o"]!!; val r = call.parameters["r"]!!
            // GitHub falls back to the repository's default branch and returns a file's base64
            // content and blob SHA; here a missing ref means main, file entries carry no content
            // or SHA, and only data/raw is read, never a held repository's commits.
            val ref = call.request.queryParameters["ref"] ?: "main"
            val rel = call.parameters.getAll("path").orEmpty().joinToString("/")
            val dir = File(rawDir, "$o/$r/$ref/$rel")
            if (!dir.canonicalPath.startsWith(rawDir.canonicalPath) || !dir.exists()) return@get call.notFound()
            val entries = (if (dir.isDirectory) dir.listFiles().orEmpty().sortedBy { it.name } else listOf(dir)).map { f ->
                val path = f.relativeTo(File(rawDir, "$o/$r/$ref")).invariantSeparatorsPath
                mapOf(
                    "name" to f.name, "path" to path, "type" to if (f.isDirectory) "dir" else "file",
                    "size" to if (f.isFile) f.length() else 0,
                    "download_url" to if (f.isFile) "https://raw.githubusercontent.com/$o/$r/$ref/$path" else null,
                )
            }
            call.respondJson(if (dir.isDirectory) entries else entries.first())
        }
    }

    /** github.com/{o}/{r}/archive/refs/heads/{b}.zip, …/refs/tags/{t}.zip and …/archive/{sha}.zip */
    fun Route.archives() {
        get("/{o}/{r}/archive/{ref...}") {
            val repo = repo(call.parameters["o"], call.parameters["r"]) ?: return@get call.notFound()
            val parts = call.parameters.getAll("ref").orEmpty()
            val last = parts.lastOrNull()?.removeSuffix(".zip") ?: return@get call.notFound()
            val c = when (parts.take(2)) {
                listOf("refs", "heads") -> repo.head.takeIf { last in repo.branches }
                listOf("refs", "tags") -> repo.releases.find { it.tag == last }?.commit
                else -> repo.resolve(last)
            } ?: return@get call.notFound()
            call.respondBytes(repo.zip(c, "${repo.name}-${last.removePrefix("v")}"), ContentType.Application.Zip)
        }
        // Answers with success for any owner, repository and ref, even ones the GET route turns
        // away with 404, where github.com answers 404 for a repository or ref that does not exist.
        head("/{o}/{r}/archive/{ref...}") { call.respondBytes(ByteArray(0), ContentType.Application.Zip) }
    }

    /** raw.githubusercontent.com/{o}/{r}/{ref}/{path}: a held repository's files at that ref, else data/raw. */
    fun Route.raw() {
        get("/{o}/{r}/{ref}/{path...}") {
            val rel = call.parameters.getAll("path").orEmpty().joinToString("/")
            val repo = repo(call.parameters["o"], call.parameters["r"])
            if (repo != null) {
                val c = repo.resolve(call.parameters["ref"]) ?: return@get call.notFound()
                val f = c.files.find { it.relativeTo(repo.dir).invariantSeparatorsPath == rel } ?: return@get call.notFound()
                return@get call.respondBytes(f.readBytes(), contentTypeOf(f.name))
            }
            val f = File(rawDir, "${call.parameters["o"]}/${call.parameters["r"]}/${call.parameters["ref"]}/$rel")
            if (!f.canonicalPath.startsWith(rawDir.canonicalPath) || !f.isFile) return@get call.notFound()
            call.respondBytes(f.readBytes(), contentTypeOf(f.name))
        }
    }

    /** battlescribedata.appspot.com/repos: the index of the held repositories, each at its latest release. */
    fun Route.index() {
        get("/repos") {
            val site = conf["index"].objectOrEmpty()
            call.respondJson(mapOf(
                "battleScribeVersion" to (site.str("battleScribeVersion") ?: "2.03"),
                "name" to site.str("name"), "description" to site.str("description"),
                "discordUrl" to (site.str("discordUrl") ?: ""), "websiteUrl" to (site.str("websiteUrl") ?: ""),
                "repositories" to repos.map { r ->
                    val tag = r.releases.firstOrNull()?.tag
                    mapOf(
                        "name" to r.indexName, "description" to r.description, "archived" to false,
                        "battleScribeVersion" to (site.str("battleScribeVersion") ?: "2.03"),
                        "version" to (tag ?: r.head.sha.take(7)),
                        "lastUpdated" to r.head.date, "lastUpdateDescription" to r.head.message,
                        "githubUrl" to r.url, "repositoryUrl" to r.url,
                        "indexUrl" to if (tag != null) "${r.url}/archive/refs/tags/$tag.zip" else "${r.url}/archive/refs/heads/${r.branches.first()}.zip",
                        "bugTrackerUrl" to "${r.url}/issues", "reportBugUrl" to "${r.url}/issues/new",
                    )
                },
            ))
        }
    }
}
