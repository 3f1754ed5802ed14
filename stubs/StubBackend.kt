/*
 * Stand-in for the Ralvovia backend, which can't be had here: a small working server on the JDK's
 * HTTP server, on a free loopback port, for the tests and the README's start. It answers every call
 * that RalvoviaApi makes from a few users, communities, contexts and messages held in memory:
 * sessions by cookie with CSRF and Origin checks, the preview gate, sign-in by password, by a code
 * sent by mail and by Yandex ID, the lists, avatars, the changes feed and the sync long poll.
 * Two outside services are only stood in for: the mail (a sent code is kept in [mailbox]) and
 * Yandex's authorize step ([authorize] issues a code for a state, as the user's consent would).
 */
package ru.ralvovia.android.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class StubBackend : AutoCloseable {
    private class User(val id: String, val email: String, val password: String, val name: String)
    private class Session(val user: User, val csrf: String)
    private class Community(val id: String, val title: String, var avatar: ByteArray?, var version: Int = 1)
    private class Context(val id: String, val community: Community, val title: String) {
        val messages = mutableListOf<Message>()
        val log = mutableListOf<Message>()
        var floor = 0
    }
    private class Message(val id: String, val context: Context, val author: User, var text: String, val seq: Long) {
        var deleted = false
        var hidden = false
        val visible get() = !deleted && !hidden
    }
    private class Failure(val status: Int, val afterHandling: Boolean)
    private class Code(val code: String, val expires: Long)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val random = SecureRandom()
    private val users = listOf(
        User("u1", "anna@example.ru", "anna-password", "Анна"),
        User("u2", "boris@example.ru", "boris-password", "Борис"),
    )
    private val communities = listOf(
        Community("c1", "Команда", png(32, 0x2F80ED)),
        Community("c2", "Дизайн", png(32, 0xF2994A)),
        Community("c3", "Архив", null),
    )
    private val contexts = listOf(
        Context("k1", communities[0], "общий"),
        Context("k2", communities[0], "релизы"),
        Context("k3", communities[1], "макеты"),
        Context("k4", communities[2], "заметки"),
    )
    private val sessions = mutableMapOf<String, Session>()
    private val previews = mutableSetOf<String>()
    private val codes = mutableMapOf<String, Code>()
    private val challenges = mutableMapOf<String, String>()
    private val yandexCodes = mutableMapOf<String, Pair<String, User>>()
    private val stored = mutableMapOf<String, Message>()
    private val read = mutableMapOf<Pair<User, Context>, Long>()
    private val failures = mutableMapOf<String, Failure>()
    private var seq = 0L

    @Volatile private var version = 0L

    /** The address to point the app at (the system property "ralvovia.backend"). */
    val url: String
    /** Own origin: the Origin that every non-GET after sign-in must carry. */
    private val origin: String

    /** When on, every call but `__preview/login` answers 401 `preview_login_required`. */
    @Volatile var previewGate = false
    val previewUser = "preview"
    val previewPassword = "preview-password"

    /** How long each answer is held, as on a slow network. */
    @Volatile var delayMs = 0L

    /** The longest a sync with `wait` is held, kept short for tests. */
    @Volatile var waitCapMs = 300L

    /** Stand-in for the mail: the latest code sent to each address. */
    val mailbox = mutableMapOf<String, String>()

    /** How many avatar images were served. */
    @Volatile var avatarsServed = 0
        private set

    init {
        post("k1", "u2", "Привет всем")
        post("k1", "u1", "Привет!")
        markRead("u1", "k1")
        post("k1", "u2", "Релиз в пятницу")
        post("k3", "u2", "Новые макеты готовы")
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        origin = "http://127.0.0.1:${server.address.port}"
        url = "$origin/"
    }

    override fun close() = server.stop(0)

    // What the tests and the start do on the backend's side.

    /** Adds a message by [userId] to a context, as another client would; returns its id. */
    fun post(contextId: String, userId: String, text: String): String = synchronized(this) {
        val context = context(contextId)
        val message = Message("m${++seq}", context, user(userId), text, seq)
        context.messages += message
        changed(message)
        message.id
    }

    fun edit(messageId: String, text: String) = synchronized(this) { message(messageId).also { it.text = text }.let(::changed) }

    fun delete(messageId: String) = synchronized(this) { message(messageId).also { it.deleted = true }.let(::changed) }

    fun hide(messageId: String) = synchronized(this) { message(messageId).also { it.hidden = true }.let(::changed) }

    /** Forgets the changes feed of a context so far: each cursor given out for it answers 410. */
    fun forgetChanges(contextId: String) = synchronized(this) {
        context(contextId).let { it.floor = it.log.size }
    }

    /** Sets a community's avatar (null: none) and moves its version on. */
    fun avatar(communityId: String, image: ByteArray?) = synchronized(this) {
        communities.first { it.id == communityId }.let { it.avatar = image; it.version++ }
        version++
    }

    fun markRead(userId: String, contextId: String) = synchronized(this) { markRead(user(userId), context(contextId)) }

    /** The texts of a context's messages that are neither deleted nor hidden, oldest first. */
    fun texts(contextId: String): List<String> = synchronized(this) {
        context(contextId).messages.filter { it.visible }.map { it.text }
    }

    /**
     * The next call to [path] (below the root, e.g. "v1/communities") answers [status]; with
     * [afterHandling] it is handled first, as when the answer is lost on its way back.
     */
    fun failNext(path: String, status: Int, afterHandling: Boolean = false) = synchronized(this) {
        failures[path] = Failure(status, afterHandling)
    }

    /** Ends every session: each later call of the app answers 401. */
    fun endSessions() = synchronized(this) { sessions.clear() }

    /** Stand-in for Yandex's authorize step: the user consents, and a code is issued for [state]. */
    fun authorize(state: String, email: String = users[0].email): String = synchronized(this) {
        check(state in challenges)
        token().also { yandexCodes[it] = state to users.first { user -> user.email == email } }
    }

    // The HTTP side.

    private class Reply(val status: Int, val body: JSONObject? = null) : Exception()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.removePrefix("/")
        val query = pairs(exchange.requestURI.rawQuery.orEmpty())
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        Thread.sleep(delayMs)
        val failure = synchronized(this) { failures.remove(path) }
        try {
            if (failure?.afterHandling == false) throw Reply(failure.status)
            val routed = synchronized(this) { route(exchange, path, query, body) }
            // The sync long poll waits outside the lock, so that changes can come in meanwhile.
            val result = if (routed === SYNC) sync(query) else routed
            if (failure != null) throw Reply(failure.status)
            when (result) {
                is Reply -> throw result
                is ByteArray -> {
                    exchange.responseHeaders.add("Content-Type", "image/png")
                    exchange.sendResponseHeaders(200, result.size.toLong())
                    exchange.responseBody.write(result)
                }
                else -> send(exchange, 200, result as JSONObject)
            }
        } catch (reply: Reply) {
            send(exchange, reply.status, reply.body ?: JSONObject().put("error", "status_${reply.status}"))
        } catch (bad: Exception) {
            send(exchange, 422, JSONObject().put("error", bad.toString()))
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        if (status == 204 || status == 303) return exchange.sendResponseHeaders(status, -1)
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, path: String, query: Map<String, String>, body: String): Any {
        val cookies = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .associate { it.trim().substringBefore("=") to it.trim().substringAfter("=") }
        val post = exchange.requestMethod == "POST"
        if (path == "__preview/login" && post) {
            val form = pairs(body)
            if (form["username"] != previewUser || form["password"] != previewPassword) return Reply(401)
            val token = token().also { previews += it }
            exchange.responseHeaders.add("Set-Cookie", "preview=$token; Path=/; HttpOnly")
            exchange.responseHeaders.add("Location", "/")
            return Reply(303)
        }
        if (previewGate && cookies["preview"] !in previews) {
            return Reply(401, JSONObject().put("error", "preview_login_required"))
        }
        val json = if (post && body.isNotEmpty()) JSONObject(body) else JSONObject()
        when (path) {
            "v1/auth/login" -> {
                val user = users.firstOrNull { it.email == json.optString("email") && it.password == json.optString("password") }
                return signIn(exchange, user ?: return Reply(401, JSONObject().put("error", "invalid_credentials")))
            }
            "v1/auth/email-login/request" -> {
                val email = json.getString("email").ifBlank { return Reply(422) }
                val code = (100000 + random.nextInt(900000)).toString()
                codes[email] = Code(code, System.currentTimeMillis() + 10 * 60_000)
                mailbox[email] = code
                return Reply(202)
            }
            "v1/auth/email-login/verify" -> {
                val email = json.getString("email")
                val code = codes[email]
                val user = users.firstOrNull { it.email == email }
                if (code == null || code.code != json.getString("code") || code.expires < System.currentTimeMillis() || user == null) {
                    return Reply(422, JSONObject().put("error", "invalid_code"))
                }
                codes.remove(email)
                return signIn(exchange, user)
            }
            "v1/auth/yandex/android/start" -> {
                val state = token()
                challenges[state] = json.getString("challenge")
                val authorize = "https://oauth.yandex.ru/authorize?response_type=code&client_id=ralvovia-stub" +
                    "&redirect_uri=ru.ralvovia.android%3A%2F%2Foauth%2Fyandex&code_challenge_method=S256" +
                    "&code_challenge=${challenges[state]}&state=$state"
                return JSONObject().put("authorization_url", authorize).put("state", state)
            }
            "v1/auth/yandex/android/finish" -> {
                val state = json.getString("state")
                val issued = yandexCodes[json.getString("code")]
                val digest = MessageDigest.getInstance("SHA-256").digest(json.getString("verifier").toByteArray())
                val proof = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
                if (issued == null || issued.first != state || challenges[state] != proof) return Reply(422)
                challenges.remove(state)
                yandexCodes.remove(json.getString("code"))
                return signIn(exchange, issued.second)
            }
        }
        val session = sessions[cookies["session"]] ?: return Reply(401, JSONObject().put("error", "unauthenticated"))
        if (exchange.requestMethod != "GET" && (exchange.requestHeaders.getFirst("X-CSRF-Token") != session.csrf ||
                exchange.requestHeaders.getFirst("Origin") != origin)
        ) return Reply(403, JSONObject().put("error", "csrf"))
        val user = session.user
        val parts = path.split("/")
        return when {
            path == "v1/sync" -> SYNC
            path == "v1/auth/me" -> JSONObject().put("user_id", user.id).put("email", user.email).put("name", user.name)
            path == "v1/auth/logout" && post -> {
                sessions.remove(cookies["session"])
                Reply(204)
            }
            path == "v1/communities" -> items(communities.map { community ->
                JSONObject().put("community_id", community.id).put("title", community.title)
                    .put("avatar_version", "${community.version}")
                    .put("unread_count", contexts.filter { it.community == community }.sumOf { unread(user, it).size })
            })
            parts.size == 4 && parts[1] == "communities" && parts[3] == "contexts" -> {
                val community = communities.firstOrNull { it.id == parts[2] } ?: return Reply(404)
                items(contexts.filter { it.community == community }.map {
                    JSONObject().put("context_id", it.id).put("title", it.title).put("unread_count", unread(user, it).size)
                })
            }
            parts.size == 4 && parts[1] == "communities" && parts[3] == "avatar" -> {
                val image = communities.firstOrNull { it.id == parts[2] }?.avatar ?: return Reply(404)
                avatarsServed++
                image
            }
            parts.size == 4 && parts[1] == "contexts" -> {
                val context = contexts.firstOrNull { it.id == parts[2] } ?: return Reply(404)
                when {
                    parts[3] == "messages" && post -> store(exchange, context, user, json)
                    parts[3] == "messages" -> messages(context, user)
                    parts[3] == "changes" -> changes(context, query["cursor"])
                    else -> Reply(404)
                }
            }
            else -> Reply(404)
        }
    }

    private fun signIn(exchange: HttpExchange, user: User): JSONObject {
        val id = token()
        val session = Session(user, token())
        sessions[id] = session
        exchange.responseHeaders.add("Set-Cookie", "session=$id; Path=/; HttpOnly")
        return JSONObject().put("csrf_token", session.csrf).put("user_id", user.id)
    }

    private fun messages(context: Context, user: User): JSONObject {
        val firstUnread = unread(user, context).firstOrNull()
        val shown = context.messages.filter { it.visible }.takeLast(50).reversed()
        markRead(user, context)
        return items(shown.map(::json)).put("first_unread_id", firstUnread?.id ?: JSONObject.NULL)
            .put("changes_cursor", "${context.log.size}")
    }

    private fun changes(context: Context, cursor: String?): Any {
        val from = cursor?.toIntOrNull()?.takeIf { it in context.floor..context.log.size } ?: return Reply(410)
        val until = minOf(from + 100, context.log.size)
        return items(context.log.subList(from, until).map { JSONObject().put("message", json(it)) })
            .put("next_cursor", "$until").put("has_more", until < context.log.size)
    }

    private fun store(exchange: HttpExchange, context: Context, user: User, json: JSONObject): Any {
        val key = exchange.requestHeaders.getFirst("Idempotency-Key") ?: json.getString("client_message_id")
        val earlier = stored[key]
        val text = json.getJSONObject("content").getJSONArray("blocks").getJSONObject(0).getString("text")
        val message = earlier ?: Message("m${++seq}", context, user, text, seq).also {
            context.messages += it
            stored[key] = it
            read[user to context] = it.seq
            changed(it)
        }
        return Reply(201, json(message).put("client_message_id", key))
    }

    private fun sync(query: Map<String, String>): JSONObject {
        val wait = query["wait"]?.toLongOrNull() ?: 0
        val deadline = System.currentTimeMillis() + minOf(wait * 1000, waitCapMs)
        while (query["cursor"] == "$version" && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return JSONObject().put("cursor", "$version")
    }

    /** The visible messages of others that [user] has not read yet, oldest first. */
    private fun unread(user: User, context: Context): List<Message> {
        val lastRead = read[user to context] ?: 0
        return context.messages.filter { it.seq > lastRead && it.author != user && it.visible }
    }

    /** Everything in [context] counts as read by [user]. */
    private fun markRead(user: User, context: Context) {
        read[user to context] = context.messages.maxOfOrNull { it.seq } ?: 0
        version++
    }

    /** The name=value pairs of a query or a form, values decoded. */
    private fun pairs(text: String) = text.split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun user(id: String) = users.first { it.id == id }

    private fun context(id: String) = contexts.first { it.id == id }

    private fun message(id: String) = contexts.flatMap { it.messages }.first { it.id == id }

    private fun changed(message: Message) {
        message.context.log += message
        version++
    }

    private fun json(message: Message): JSONObject {
        val block = JSONObject().put("type", "text").put("version", 1).put("text", if (message.deleted) "" else message.text)
            .put("entities", JSONArray())
        return JSONObject().put("message_id", message.id).put("context_id", message.context.id)
            .put("author_id", message.author.id).put("author_name", message.author.name)
            .put("created_at", Instant.ofEpochSecond(1_785_000_000 + message.seq).toString())
            .put("context_seq", message.seq).put("deleted", message.deleted).put("hidden", message.hidden)
            .put("content", JSONObject().put("schema_version", 1).put("blocks", JSONArray().put(block)))
    }

    private fun items(list: List<JSONObject>) = JSONObject().put("items", JSONArray(list))

    private fun token() = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    companion object {
        private val SYNC = Any()

        /** A square PNG of one colour, or of noise (which hardly compresses) when [noise] is set. */
        fun png(side: Int, rgb: Int, noise: Boolean = false): ByteArray {
            val image = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
            val random = java.util.Random(rgb.toLong())
            for (x in 0 until side) for (y in 0 until side) image.setRGB(x, y, if (noise) random.nextInt() else rgb)
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}
