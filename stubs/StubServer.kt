/*
 * Answers local HTTP requests from files and from generated GitHub and translation replies: answer
 * picks a route by host and path, reply or sendFile writes the response, and start's handler logs
 * the code and closes the exchange.
 */
package com.privazo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors

/**
 * Stand-in for the servers the app reads that can't be reached here: GitHub's release listing,
 * compare API and release downloads, the raw file hosts (raw.githubusercontent.com, the catalog
 * and registry hosts) and the translation service. It works as the accelerator's custom node on
 * 127.0.0.1: GET /<original URL> is answered from a data tree (default stubs/data):
 * - https://HOST/PATH -> the file DATA/HOST/PATH (HTTP Range: 206, 416 past the end);
 * - api.github.com/repos/O/R/releases (also /latest, /tags/TAG) -> built from the folders
 *   DATA/github.com/O/R/releases/download/TAG/ (files = assets, notes.md = body, folder time =
 *   published_at), newest tag first;
 * - api.github.com/repos/O/R/compare/BASE...HEAD -> built from DATA/github.com/O/R/commits.json
 *   (oldest first, {"message","author","date","tag"});
 * - translate.googleapis.com/translate_a/single?q=TEXT -> each line marked "译: ";
 * - anything else -> 404. Each request is logged to stderr.
 */
class StubServer(val root: File = File("stubs/data"), port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): StubServer = apply {
        server.executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            val code = try { answer(ex, range) } catch (e: Exception) { reply(ex, 500, e.toString()) }
            System.err.println("[stub] ${ex.requestMethod} ${ex.requestURI}${range?.let { " Range: $it" } ?: ""} -> $code")
            ex.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(ex: HttpExchange, range: String?): Int {
        val (host, path) = Regex("^/+https?:/+([^/]+)/*(.*)$").find(ex.requestURI.path)?.destructured ?: return reply(ex, 404)
        val q = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        if (host == "translate.googleapis.com" && path == "translate_a/single") return reply(ex, 200, translate(q["q"].orEmpty()))
        if (host == "api.github.com") {
            Regex("^repos/([^/]+)/([^/]+)/releases(/latest|/tags/(.+))?/?$").find(path)?.destructured?.let { (o, r, sel, tag) ->
                val all = releases(o, r)
                // per_page is used as given and no Link header is sent, whereas GitHub caps
                // per_page at 100 and links the next page.
                val per = q["per_page"]?.toIntOrNull() ?: 30
                val body = when (sel) {
                    "" -> JSONArray(all.drop(((q["page"]?.toIntOrNull() ?: 1) - 1) * per).take(per))
                    "/latest" -> all.firstOrNull()
                    else -> all.firstOrNull { it.getString("tag_name") == tag }
                } ?: return reply(ex, 404)
                return reply(ex, 200, body.toString())
            }
            Regex("^repos/([^/]+)/([^/]+)/compare/(.+?)\\.\\.\\.(.+)$").find(path)?.destructured?.let { (o, r, base, head) ->
                return compare(File(root, "github.com/$o/$r/commits.json"), base, head)?.let { reply(ex, 200, it) } ?: reply(ex, 404)
            }
        }
        val f = File(root, "$host/$path")
        if (!f.isFile || !f.canonicalPath.startsWith(root.canonicalPath + File.separator)) return reply(ex, 404)
        return sendFile(ex, f, range)
    }

    private fun releases(owner: String, repo: String): List<JSONObject> =
        (File(root, "github.com/$owner/$repo/releases/download").listFiles { f -> f.isDirectory } ?: emptyArray())
            .sortedWith { a, b -> tagOrder(b.name, a.name) }
            .map { dir ->
                val assets = dir.listFiles { f -> f.isFile && f.name != "notes.md" }!!.sortedBy { it.name }.map {
                    JSONObject().put("name", it.name).put("size", it.length())
                        .put("browser_download_url", "https://github.com/$owner/$repo/releases/download/${dir.name}/${it.name}")
                }
                // prerelease and draft are always false and name repeats the tag, whereas GitHub
                // returns the values set on each release.
                JSONObject().put("tag_name", dir.name).put("name", dir.name).put("prerelease", false).put("draft", false)
                    .put("body", File(dir, "notes.md").takeIf { it.isFile }?.readText().orEmpty())
                    .put("published_at", Instant.ofEpochMilli(dir.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString())
                    .put("assets", JSONArray(assets))
            }

    /** Tag names compared chunk by chunk, digit runs as numbers (v10 after v9). */
    private fun tagOrder(a: String, b: String): Int {
        val ca = Regex("\\d+|\\D+").findAll(a).map { it.value }.toList()
        val cb = Regex("\\d+|\\D+").findAll(b).map { it.value }.toList()
        for ((x, y) in ca.zip(cb)) {
            val c = if (x[0].isDigit() && y[0].isDigit()) x.toBigInteger().compareTo(y.toBigInteger()) else x.compareTo(y)
            if (c != 0) return c
        }
        return ca.size - cb.size
    }

    private fun compare(file: File, base: String, head: String): String? {
        if (!file.isFile) return null
        val arr = JSONArray(file.readText())
        val all = (0 until arr.length()).map { arr.getJSONObject(it) }
        // This sha is a SHA-1 of the date and message, not a git commit id, so a sha ref only
        // matches ids that this stub produced.
        fun sha(c: JSONObject) = MessageDigest.getInstance("SHA-1").digest("${c.optString("date")}\n${c.optString("message")}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        fun index(ref: String) = all.indexOfFirst { it.optString("tag") == ref || sha(it) == ref }
        val b = index(base).takeIf { it >= 0 } ?: return null
        val h = index(head).takeIf { it >= 0 } ?: return null
        val commits = all.subList(b + 1, maxOf(b + 1, h + 1)).map { c ->
            JSONObject().put("sha", sha(c)).put("commit", JSONObject().put("message", c.optString("message"))
                .put("author", JSONObject().put("name", c.optString("author")).put("date", c.optString("date"))))
        }
        return JSONObject().put("total_commits", commits.size).put("commits", JSONArray(commits)).toString()
    }

    /** Google's shape: [[["译: LINE","LINE",null,null,1],...],null,"en"], one entry per line (newline kept). */
    private fun translate(text: String): String {
        val lines = Regex("(?<=\n)").split(text).filter { it.isNotEmpty() }
        return JSONArray().put(JSONArray(lines.map { JSONArray(listOf("译: $it", it, null, null, 1)) }))
            .put(JSONObject.NULL).put("en").toString()
    }

    private fun sendFile(ex: HttpExchange, f: File, range: String?): Int {
        val len = f.length()
        var start = 0L
        var end = len - 1
        var code = 200
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        Regex("^bytes=(\\d*)-(\\d*)").find(range.orEmpty())?.destructured?.let { (a, b) ->
            if (a.isEmpty()) start = maxOf(0, len - (b.toLongOrNull() ?: 0)) else {
                start = a.toLong()
                b.toLongOrNull()?.let { end = minOf(end, it) }
            }
            if (start >= len) {
                ex.responseHeaders.add("Content-Range", "bytes */$len")
                return reply(ex, 416)
            }
            code = 206
            ex.responseHeaders.add("Content-Range", "bytes $start-$end/$len")
        }
        val n = end - start + 1
        ex.responseHeaders.add("Content-Type", if (f.name.endsWith(".json")) "application/json" else "application/octet-stream")
        if (ex.requestMethod == "HEAD") ex.responseHeaders.add("Content-Length", n.toString())
        ex.sendResponseHeaders(code, if (n == 0L || ex.requestMethod == "HEAD") -1 else n)
        if (ex.requestMethod != "HEAD") f.inputStream().use { input ->
            input.skip(start)
            val buf = ByteArray(64 * 1024)
            var left = n
            while (left > 0) {
                val r = input.read(buf, 0, minOf(left, buf.size.toLong()).toInt())
                if (r < 0) break
                ex.responseBody.write(buf, 0, r)
                left -= r
            }
        }
        return code
    }

    private fun reply(ex: HttpExchange, code: Int, body: String = ""): Int {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty() || ex.requestMethod == "HEAD") -1 else bytes.size.toLong())
        if (bytes.isNotEmpty() && ex.requestMethod != "HEAD") ex.responseBody.write(bytes)
        return code
    }

    companion object {
        /** Runs alone: StubServer [port] [data dir]; prints its URL. */
        @JvmStatic fun main(args: Array<String>) {
            val s = StubServer(File(args.getOrElse(1) { "stubs/data" }), args.getOrNull(0)?.toInt() ?: 0).start()
            println(s.url)
        }
    }
}
