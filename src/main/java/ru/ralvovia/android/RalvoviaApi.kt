/*
 * Wraps an OkHttp client for the RalvoVia backend. JSON requests pass through call, which builds
 * the URL from root plus path segments and adds headers, then through execute, which turns
 * OkHttp's asynchronous callback into a cancellable coroutine. The cookie jar and all requests
 * share one in-memory cookie map. The login methods store the returned csrf_token, later non-GET
 * requests send it, and logout clears both. A status other than the one expected raises ApiError,
 * while avatar downloads bypass call and return null on failure.
 */
package ru.ralvovia.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

internal class RalvoviaApi {
    // The system property "ralvovia.backend" points the app at another backend, e.g. one on this
    // machine; the Origin sent is that root without its trailing slash.
    private val root = System.getProperty("ralvovia.backend", "https://backend.example/").toHttpUrl()
    private val origin = root.toString().removeSuffix("/")
    /**
     * Cookies are keyed by name alone, so a later cookie with the same name replaces the earlier
     * one whatever its domain or path. Access is synchronized because OkHttp invokes the jar from
     * its own threads.
     */
    private val cookies = LinkedHashMap<String, Cookie>()
    private var csrf: String? = null

    /**
     * With redirects off, a 303 such as the one preview expects comes back as the response itself
     * instead of being followed.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .readTimeout(30, TimeUnit.SECONDS)
        .cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, received: List<Cookie>) {
                synchronized(cookies) {
                    for (cookie in received) cookies[cookie.name] = cookie
                }
            }

            override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(cookies) {
                // Expired cookies are filtered out here but stay in the map until they are
                // replaced or logout clears it.
                cookies.values.filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }
            }
        })
        .build()

    suspend fun preview(user: String, password: String) {
        val form = FormBody.Builder()
            .add("username", user)
            .add("password", password)
            .build()
        // Succeeds only on exactly 303, and the empty JSONObject returned by call is discarded.
        call("POST", listOf("__preview", "login"), body = form, expected = 303)
    }

    suspend fun login(email: String, password: String) {
        val result = post(
            listOf("v1", "auth", "login"),
            JSONObject().put("email", email).put("password", password),
        )
        // getString runs outside execute, so a response without csrf_token throws JSONException to
        // the caller.
        csrf = result.getString("csrf_token")
    }

    suspend fun requestEmailCode(email: String) {
        post(
            listOf("v1", "auth", "email-login", "request"),
            JSONObject().put("email", email),
            expected = 202,
        )
    }

    suspend fun loginWithEmailCode(email: String, code: String) {
        val result = post(
            listOf("v1", "auth", "email-login", "verify"),
            JSONObject().put("email", email).put("code", code),
        )
        csrf = result.getString("csrf_token")
    }

    suspend fun beginYandex(challenge: String): JSONObject = post(
        listOf("v1", "auth", "yandex", "android", "start"),
        JSONObject().put("challenge", challenge),
    )

    suspend fun finishYandex(state: String, code: String, verifier: String) {
        val result = post(
            listOf("v1", "auth", "yandex", "android", "finish"),
            JSONObject().put("state", state).put("code", code).put("verifier", verifier),
        )
        csrf = result.getString("csrf_token")
    }

    suspend fun communityAvatar(id: String, version: String): Bitmap? {
        val url = root.newBuilder()
            .addPathSegments("v1/communities")
            .addPathSegment(id)
            .addPathSegment("avatar")
            .addQueryParameter("v", version)
            .build()
        val request = Request.Builder().url(url).build()
        // A non-success response or a missing body yields null rather than ApiError, but a network
        // failure still throws IOException.
        val data = execute(request) { response ->
            if (!response.isSuccessful) return@execute null
            val source = response.body?.source() ?: return@execute null
            // Avatars larger than 512 KiB are rejected.
            if (!source.request(524_289L)) source.readByteArray() else null
        } ?: return null
        // Decoding runs off the network thread, and decodeByteArray returns null for bytes it
        // cannot decode.
        return withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(data, 0, data.size)
        }
    }

    suspend fun logout() {
        post(listOf("v1", "auth", "logout"), JSONObject(), expected = 204)
        // Local cookies and the token are dropped only after the server answers 204, so if that
        // call throws, the session state stays.
        synchronized(cookies) { cookies.clear() }
        csrf = null
    }

    suspend fun get(path: Array<String>, query: Map<String, String> = emptyMap()): JSONObject =
        call("GET", path.toList(), query)

    /**
     * The same operationId goes in the body as client_message_id and in the Idempotency-Key
     * header.
     */
    suspend fun send(contextId: String, text: String, operationId: String) {
        val block = JSONObject()
            .put("type", "text")
            .put("version", 1)
            .put("text", text)
            .put("entities", JSONArray())
        val content = JSONObject()
            .put("schema_version", 1)
            .put("blocks", JSONArray().put(block))
        post(
            listOf("v1", "contexts", contextId, "messages"),
            JSONObject().put("client_message_id", operationId).put("content", content),
            operationId = operationId,
        )
    }

    private suspend fun post(
        path: List<String>,
        json: JSONObject,
        operationId: String? = null,
        expected: Int? = null,
    ): JSONObject {
        val body = json.toString().toRequestBody("application/json".toMediaType())
        return call("POST", path, body = body, operationId = operationId, expected = expected)
    }

    private suspend fun call(
        method: String,
        path: List<String>,
        query: Map<String, String> = emptyMap(),
        body: RequestBody? = null,
        operationId: String? = null,
        expected: Int? = null,
    ): JSONObject {
        val builder = root.newBuilder()
        // Each element is added as one encoded segment, so a contextId containing a slash does not
        // split the path.
        path.forEach(builder::addPathSegment)
        query.forEach(builder::addQueryParameter)
        val request = Request.Builder()
            .url(builder.build())
            .method(method, body)
            .apply {
                header("Accept", "application/json")
                // GET requests carry neither Origin nor the CSRF token.
                if (method != "GET") {
                    header("Origin", origin)
                    csrf?.let { header("X-CSRF-Token", it) }
                }
                operationId?.let { header("Idempotency-Key", it) }
            }
            .build()
        return execute(request) { response ->
            val payload = response.body?.string().orEmpty()
            // With no expected code any 2xx passes. Otherwise only that exact code does, so
            // requestEmailCode receiving 200 throws ApiError(200).
            if (if (expected == null) !response.isSuccessful else response.code != expected) {
                throw ApiError(response.code, response.code == 401 && payload.contains("preview_login_required"))
            }
            // Calls with an expected code ignore the body. Otherwise the payload is parsed, and an
            // empty body raises JSONException, which execute delivers as a failure.
            if (expected != null) JSONObject() else JSONObject(payload)
        }
    }

    private suspend fun <T> execute(
        request: Request,
        parse: (Response) -> T,
    ): T = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Cancelling the coroutine cancels the OkHttp call. The resulting onFailure resume is then
        // ignored because the continuation is already cancelled.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after parse runs. Anything parse throws, including
                // ApiError, resumes the coroutine as a failure.
                continuation.resumeWith(runCatching { response.use(parse) })
            }
        })
    }
}

fun JSONObject.objects(key: String): List<JSONObject> {
    // A missing key or a non-array value yields an empty list, and an element that is not an
    // object makes getJSONObject throw.
    val array = optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).map { array.getJSONObject(it) }
}
