// Stands in for the news portal's HTTP API (the endpoints of the app's AppNetworkService), which
// cannot be reached here. It serves news, videos, comments, snippets, settings and issue reports
// on a loopback port, computing every answer from portal-data.json (loaded from the class path as
// /portal/portal-data.json) and from what was posted to it. Nothing is sent anywhere else.
package portal

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * The portal stand-in. The socket is bound on construction, so [url] is known at once;
 * [start] begins serving and [stop] ends it. Issue reports posted to it are kept in [issues].
 */
class PortalServer(port: Int = 0) {

    /** One report received by POST /via/api/v5/issue. */
    data class Issue(val id: String, val message: String)

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

    /** Base URL of this server, e.g. "http://127.0.0.1:41234". */
    val url: String = "http://127.0.0.1:${server.address.port}"

    private val gson = Gson()
    private val lock = Any()
    private var executor: ExecutorService? = null

    // Read-only data, loaded once with "{portal}" replaced by [url].
    private val news: List<NewsItem>
    private val newsById: Map<Long, NewsItem>
    private val settings: JsonObject
    private val snippets: Map<String, List<String>>
    private val videoPages: Map<String, VideoPage>
    private val knownImages: Set<String>
    private val imageCache = ConcurrentHashMap<String, ByteArray>()

    // Mutable stores, guarded by [lock].
    private val comments = ArrayList<CommentRec>()
    private var nextCommentId = 1L
    private val issueList = ArrayList<Issue>()

    /** The issue reports received so far, oldest first (a snapshot). */
    val issues: List<Issue> get() = synchronized(lock) { issueList.toList() }

    init {
        val raw = PortalServer::class.java.getResourceAsStream(DATA_RESOURCE)
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: throw IllegalStateException("$DATA_RESOURCE is not on the class path")
        val text = raw.replace(PLACEHOLDER, url)
        val root = JsonParser.parseString(text).asJsonObject

        news = root.getAsJsonArray("news").map { gson.fromJson(it, NewsItem::class.java) }
        newsById = news.associateBy { it.id }

        settings = root.getAsJsonObject("settings").deepCopy()
        // sourcesJson travels as a string holding the JSON array of sources.
        settings.addProperty("sourcesJson", gson.toJson(root.getAsJsonArray("sources") ?: JsonArray()))

        snippets = root.getAsJsonObject("snippets")?.entrySet()?.associate { (hash, value) ->
            hash to value.asJsonArray.map { it.asString }
        } ?: emptyMap()

        videoPages = root.getAsJsonObject("videoPages")?.entrySet()?.associate { (page, value) ->
            page to gson.fromJson(value, VideoPage::class.java)
        } ?: emptyMap()

        val now = System.currentTimeMillis()
        root.getAsJsonArray("comments")?.forEach {
            val c = gson.fromJson(it, CommentRec::class.java)
            c.timestamp = now - (c.ageMinutes ?: 0L) * MINUTE
            c.ageMinutes = null
            comments.add(c)
        }
        nextCommentId = (comments.maxOfOrNull { it.id } ?: 0L) + 1

        val imagePrefix = "$url/img/"
        knownImages = Regex(Regex.escape(imagePrefix) + "[^\"\\s\\\\<>?#]+").findAll(text)
            .map { normalizeImagePath(it.value.removePrefix(url)) }.toSet()
    }

    fun start() {
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "portal-stand-in").apply { isDaemon = true } }
        executor = pool
        server.executor = pool
        server.createContext("/") { ex -> handle(ex) }
        server.start()
    }

    fun stop() {
        server.stop(0)
        executor?.shutdownNow()
        executor = null
    }

    // ---------------------------------------------------------------- routing

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            val method = ex.requestMethod.uppercase()
            val q = parseQuery(ex.requestURI.rawQuery)
            when {
                path == "$API/news" -> onlyGet(ex, method) { news(ex, q) }
                path == "$API/video" -> onlyGet(ex, method) { video(ex, q) }
                path == "$API/comments" -> onlyGet(ex, method) { listComments(ex, q) }
                path == "$API/comment" -> only(ex, method, "POST") { postComment(ex) }
                path.startsWith("$API/comment/") -> only(ex, method, "POST") {
                    updateComment(ex, path.removePrefix("$API/comment/"))
                }
                path == "/via/api/admin/v1/comment" -> only(ex, method, "PUT") { deleteComment(ex) }
                path == "/snippets" -> onlyGet(ex, method) { snippetsPage(ex, q) }
                path == "$API/settings" -> onlyGet(ex, method) { sendJson(ex, settings) }
                path == "$API/issue" -> only(ex, method, "POST") { reportIssue(ex) }
                path.startsWith("/img/") -> onlyGet(ex, method) { image(ex, path) }
                else -> notFound(ex)
            }
        } catch (e: BadRequest) {
            sendText(ex, 400, e.message ?: "bad request")
        } catch (e: java.io.IOException) {
            // the client went away before its answer was written (e.g. a cancelled image load)
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { sendText(ex, 500, "internal error") }
        } finally {
            ex.close()
        }
    }

    private inline fun only(ex: HttpExchange, method: String, wanted: String, block: () -> Unit) {
        if (method == wanted) block() else sendText(ex, 405, "method not allowed")
    }

    private inline fun onlyGet(ex: HttpExchange, method: String, block: () -> Unit) =
        only(ex, method, "GET", block)

    // ---------------------------------------------------------------- news

    private fun news(ex: HttpExchange, q: Map<String, String>) {
        val now = System.currentTimeMillis()
        val limit = q["l"]?.toIntOrNull()?.coerceIn(1, 500) ?: 20
        val out = JsonObject()
        if (q["t"] == "single") {
            // A news it does not have (or no longer has) is answered without "news".
            val item = q["id"]?.toLongOrNull()?.let { newsById[it] }
            val counts = commentCounts()
            item?.let { out.add("news", newsJson(it, now, counts, full = true)) }
            // The latest news: the list query for the tag, newest first, without this news.
            val latest = select(q - setOf("ids", "nt", "period"))
                .filter { it.id != item?.id }
                .take(limit)
            out.add("newsList", JsonArray().apply { latest.forEach { add(newsJson(it, now, counts, false)) } })
            out.addProperty("results", 1)
        } else {
            val page = q["p"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            val all = select(q)
            val from = ((page - 1).toLong() * limit).coerceAtMost(all.size.toLong()).toInt()
            val pageItems = all.subList(from, minOf(all.size, from + limit))
            val full = q["dt"] == "full"
            val counts = commentCounts()
            out.add("newsList", JsonArray().apply { pageItems.forEach { add(newsJson(it, now, counts, full)) } })
            out.addProperty("results", pageItems.size)
        }
        out.addProperty("millis", now)
        out.add("settings", settings)
        val counts = commentCounts()
        out.add("bonusList2", JsonArray().apply {
            news.filter { it.videos.isNotEmpty() }.sortedWith(NEWEST_FIRST)
                .forEach { add(newsJson(it, now, counts, false)) }
        })
        sendJson(ex, out)
    }

    /** The news matching the query's filters, newest first (or by visits for trending). */
    private fun select(q: Map<String, String>): List<NewsItem> {
        val ids = q["ids"]?.let { pieces(it).mapNotNull { p -> p.toLongOrNull() }.toSet() }
        val tags = pieces(q["tag"]).map { it.lowercase() }.toSet()
        val sources = pieces(q["s"]).map { it.lowercase() }.toSet()
        val categories = pieces(q["c"]).map { it.lowercase() }.toSet()
        val sub = q["sc"]?.trim().orEmpty()
        val type = q["nt"]?.trim()?.lowercase().orEmpty()

        var list = news.asSequence()
        list = if (ids != null) {
            list.filter { it.id in ids }
        } else if (tags.isNotEmpty()) {
            list.filter { n -> n.tags.any { it.lowercase() in tags } }
        } else list
        if (sources.isNotEmpty()) list = list.filter { it.source.lowercase() in sources }
        if (categories.isNotEmpty()) list = list.filter { it.category.lowercase() in categories }
        if (sub.isNotEmpty()) list = list.filter { it.subcategory.equals(sub, ignoreCase = true) }
        return when (type) {
            "notifications" -> list.filter { it.notificationSent }.sortedWith(NEWEST_FIRST).toList()
            "video" -> list.filter { it.videos.isNotEmpty() }.sortedWith(NEWEST_FIRST).toList()
            "trending" -> {
                val hours = q["period"]?.toLongOrNull() ?: 24L
                list.filter { it.ageMinutes <= hours * 60 }
                    .sortedWith(compareByDescending<NewsItem> { it.visits }.then(NEWEST_FIRST))
                    .toList()
            }
            else -> list.sortedWith(NEWEST_FIRST).toList()
        }
    }

    private fun newsJson(n: NewsItem, now: Long, commentCounts: Map<Long, Int>, full: Boolean): JsonObject {
        val o = gson.toJsonTree(n).asJsonObject
        o.remove("ageMinutes")
        if (!full) o.remove("article")
        o.add("date", gson.toJsonTree(Date(now - n.ageMinutes * MINUTE)))
        o.addProperty("scCount", commentCounts[n.id] ?: 0)
        o.addProperty("hasSnippets", snippets[n.hash]?.isNotEmpty() == true)
        return o
    }

    private fun commentCounts(): Map<Long, Int> = synchronized(lock) {
        comments.filter { !it.isDeleted }.groupingBy { it.newsId }.eachCount()
    }

    // ---------------------------------------------------------------- video

    private fun video(ex: HttpExchange, q: Map<String, String>) {
        val page = videoPages[q["url"]?.trim().orEmpty()] ?: return notFound(ex)
        val playable = if (q["retry"].equals("true", ignoreCase = true)) page.retry ?: page.url else page.url
        if (playable.isNullOrEmpty()) return notFound(ex)
        sendText(ex, 200, playable)
    }

    // ---------------------------------------------------------------- comments

    private fun listComments(ex: HttpExchange, q: Map<String, String>) {
        val list: List<CommentRec> = synchronized(lock) {
            val live = comments.filter { !it.isDeleted }
            val id = q["id"]?.toLongOrNull()
            if (id != null) {
                live.filter { it.newsId == id }
                    .sortedWith(compareBy<CommentRec> { it.timestamp }.thenBy { it.id })
                    .map { it.copy() }
            } else {
                val tags = pieces(q["tag"]).map { it.lowercase() }.toSet()
                val page = q["p"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                val limit = q["l"]?.toIntOrNull()?.coerceIn(1, 500) ?: 50
                live.filter { c ->
                    tags.isEmpty() || newsById[c.newsId]?.tags?.any { it.lowercase() in tags } == true
                }
                    .sortedWith(compareByDescending<CommentRec> { it.timestamp }.thenByDescending { it.id })
                    .drop((page - 1) * limit).take(limit)
                    .map { it.copy() }
            }
        }
        val arr = JsonArray()
        list.forEach { c ->
            val n = newsById[c.newsId]
            c.topic = n?.title.orEmpty()
            if (c.tags.isEmpty()) c.tags = n?.tags?.joinToString(",").orEmpty()
            arr.add(gson.toJsonTree(c).asJsonObject.apply { remove("ageMinutes") })
        }
        sendJson(ex, arr)
    }

    private fun postComment(ex: HttpExchange) {
        val c = readBody(ex, CommentRec::class.java)
        val n = newsById[c.newsId] ?: return notFound(ex)
        if (c.message.isBlank()) throw BadRequest("empty message")
        synchronized(lock) {
            comments.add(
                CommentRec(
                    id = nextCommentId++,
                    newsId = n.id,
                    username = c.username.trim(),
                    message = c.message.trim(),
                    timestamp = System.currentTimeMillis(),
                    topic = n.title,
                    tags = n.tags.joinToString(","),
                    userId = ex.requestHeaders.getFirst(HEADER_USER_ID).orEmpty(),
                )
            )
        }
        sendText(ex, 200, "OK")
    }

    private fun updateComment(ex: HttpExchange, action: String) {
        if (action !in setOf("like", "dislike", "flag")) return notFound(ex)
        val body = readBody(ex, CommentRec::class.java)
        val found = synchronized(lock) {
            val c = comments.firstOrNull { it.id == body.id && !it.isDeleted } ?: return@synchronized false
            when (action) {
                "like" -> c.likesCount++
                "dislike" -> c.dislikesCount++
                "flag" -> {
                    c.flagCount++
                    c.flagReason = body.flagReason
                }
            }
            true
        }
        if (found) sendText(ex, 200, "OK") else notFound(ex)
    }

    private fun deleteComment(ex: HttpExchange) {
        val body = readBody(ex, CommentRec::class.java)
        val found = synchronized(lock) {
            val c = comments.firstOrNull { it.id == body.id } ?: return@synchronized false
            c.isDeleted = true
            true
        }
        if (found) sendText(ex, 200, "OK") else notFound(ex)
    }

    // ---------------------------------------------------------------- snippets, issues, images

    private fun snippetsPage(ex: HttpExchange, q: Map<String, String>) {
        val hash = q["hash"]?.trim().orEmpty()
        val parts = snippets[hash]
        if (parts.isNullOrEmpty()) return sendText(ex, 200, "snippets not found")
        val title = news.firstOrNull { it.hash == hash }?.title?.let(::escapeHtml) ?: "Snippets"
        val html = buildString {
            append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">")
            append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
            append("<title>").append(title).append("</title>")
            append("<style>body{font-family:sans-serif;margin:8px}.snippet{margin:0 0 12px}")
            append("img{max-width:100%}</style></head><body>\n")
            parts.forEach { append("<div class=\"snippet\">").append(it).append("</div>\n") }
            append("</body></html>\n")
        }
        send(ex, 200, "text/html; charset=utf-8", html.toByteArray(Charsets.UTF_8))
    }

    private fun reportIssue(ex: HttpExchange) {
        val issue = readBody(ex, IssueIn::class.java)
        val message = issue.message ?: throw BadRequest("missing message")
        synchronized(lock) { issueList.add(Issue(issue.id.orEmpty(), message)) }
        sendText(ex, 200, "OK")
    }

    /** Images named in the data (any of the lg/sm/xs sizes) are drawn on the fly. */
    private fun image(ex: HttpExchange, path: String) {
        val key = normalizeImagePath(path)
        if (key !in knownImages) return notFound(ex)
        val ext = path.substringAfterLast('.', "").lowercase()
        val format = if (ext == "jpg" || ext == "jpeg") "jpeg" else "png"
        val bytes = imageCache.computeIfAbsent(path) { drawImage(it, format) }
        send(ex, 200, "image/$format", bytes)
    }

    private fun drawImage(path: String, format: String): ByteArray {
        val (w, h) = when {
            "/lg/" in path -> 640 to 360
            "/sm/" in path -> 320 to 180
            "/xs/" in path -> 160 to 90
            else -> 96 to 96
        }
        // One solid colour an image, the same for each size of it.
        val base = 0x404040 or (normalizeImagePath(path).hashCode() and 0xBFBFBF)
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = java.awt.Color(base); fillRect(0, 0, w, h); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
    }

    private fun normalizeImagePath(path: String) =
        path.replace("/sm/", "/lg/").replace("/xs/", "/lg/")

    // ---------------------------------------------------------------- helpers

    private fun <T> readBody(ex: HttpExchange, type: Class<T>): T {
        val text = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        return try {
            gson.fromJson(text, type) ?: throw BadRequest("empty body")
        } catch (e: JsonSyntaxException) {
            throw BadRequest("malformed JSON")
        }
    }

    private fun sendJson(ex: HttpExchange, body: JsonElement) =
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(body).toByteArray(Charsets.UTF_8))

    private fun sendText(ex: HttpExchange, status: Int, text: String) =
        send(ex, status, "text/plain; charset=utf-8", text.toByteArray(Charsets.UTF_8))

    private fun notFound(ex: HttpExchange) = sendText(ex, 404, "not found")

    private fun send(ex: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", contentType)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        val map = LinkedHashMap<String, String>()
        raw.split('&').filter { it.isNotEmpty() }.forEach { pair ->
            val i = pair.indexOf('=')
            val k = if (i < 0) pair else pair.substring(0, i)
            val v = if (i < 0) "" else pair.substring(i + 1)
            map[decode(k)] = decode(v)
        }
        return map
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    /** Non-empty, trimmed pieces of a comma-separated value. */
    private fun pieces(value: String?): List<String> =
        value?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    private fun escapeHtml(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private class BadRequest(message: String) : Exception(message)

    /** One news as stored in the data; serialized with the app's News field names. */
    private class NewsItem(
        var id: Long = 0,
        var hash: String = "",
        var title: String = "",
        var description: String = "",
        var article: String = "",
        var image: String = "",
        var images: List<String> = emptyList(),
        var videos: List<String> = emptyList(),
        var tags: List<String> = emptyList(),
        var source: String = "",
        var category: String = "",
        var subcategory: String = "",
        var region: String = "",
        var link: String = "",
        var visits: Int = 0,
        var shares: Int = 0,
        var notificationSent: Boolean = false,
        var iCount: Int = 0,
        var vCount: Int = 0,
        var ageMinutes: Long = 0,
    )

    /** A comment, with the app's Comment field names (timestamp in epoch millis). */
    private data class CommentRec(
        var id: Long = 0,
        var newsId: Long = 0,
        var username: String = "",
        var message: String = "",
        var likesCount: Int = 0,
        var dislikesCount: Int = 0,
        var timestamp: Long = 0,
        var topic: String = "",
        var tags: String = "",
        var flagCount: Int = 0,
        var flagReason: String = "",
        var isDeleted: Boolean = false,
        var userId: String = "",
        var ageMinutes: Long? = null,
    )

    private class VideoPage(var url: String? = null, var retry: String? = null)

    private class IssueIn(var id: String? = null, var message: String? = null)

    private companion object {
        const val DATA_RESOURCE = "/portal/portal-data.json"
        const val PLACEHOLDER = "{portal}"
        const val API = "/via/api/v5"
        const val HEADER_USER_ID = "benjomi_user_id"
        const val MINUTE = 60_000L
        val NEWEST_FIRST: Comparator<NewsItem> =
            compareBy<NewsItem> { it.ageMinutes }.thenByDescending { it.id }
    }
}
