/*
 * Keeps the messenger's whole UI state in one Compose-observable view model: sign-in (password,
 * email code, Yandex OAuth with PKCE), a navigation stack of Screen pages, cached list rows,
 * drafts and avatars. Sign-in actions run through authAction, which sets busy and sends failures
 * to fail, and a successful sign-in reaches openAccount, which pushes the chats page. observe
 * polls the sync endpoint for the visible page and refills rows, through snapshot or, on a message
 * page, updateMessages. reset drops the api client and every cache, so a new session starts with
 * no data left from the old one.
 */
package ru.ralvovia.android

import android.graphics.Bitmap
import android.net.Uri
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class MessengerModel : ViewModel() {
    private var api = RalvoviaApi()
    /**
     * Keyed by community id and avatar version, so a new version misses the cache; sizeOf is not
     * overridden, so the limit is 24 entries.
     */
    private val avatars = LruCache<Pair<String, String>, Bitmap>(24)

    var yandexPending by mutableStateOf(false)
        private set
    /**
     * Holds the state and PKCE verifier of the one Yandex sign-in in flight, which finishYandex
     * needs to match and complete the redirect.
     */
    private var yandexAttempt: YandexAttempt? = null

    var codeEmail by mutableStateOf<String?>(null)
        private set

    /** With [keepCode] only the error goes, and the code step keeps its address. */
    fun clearAuthError(keepCode: Boolean = false) {
        error = null
        if (keepCode) return
        codeEmail = null
        yandexAttempt = null
        yandexPending = false
    }

    fun requestEmailCode(email: String) = authAction {
        api.requestEmailCode(email)
        codeEmail = email
    }

    fun verifyEmailCode(email: String, code: String) = authAction(
        invalid = "Код неверен или истёк. Запросите новый код.",
    ) {
        api.loginWithEmailCode(email, code)
        openAccount()
    }

    fun startYandex(openBrowser: (Uri) -> Unit) = authAction {
        // PKCE: the verifier is 32 random bytes in base64url, and the challenge is the base64url
        // SHA-256 of the verifier's text, so only the challenge goes to the server now.
        val verifierBytes = ByteArray(32)
        SecureRandom().nextBytes(verifierBytes)
        val verifier = base64Url(verifierBytes)
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val response = api.beginYandex(challenge)
        val url = Uri.parse(response.getString("authorization_url"))
        val state = response.getString("state")
        // A failed check throws IllegalStateException, which authAction passes to fail, so an
        // unexpected host, path or state shows the generic error and opens no browser.
        check(
            url.scheme == "https" && url.encodedAuthority == "oauth.yandex.ru" &&
                url.path == "/authorize" && url.getQueryParameter("state") == state,
        )
        // The attempt is stored before the browser opens, because the redirect can arrive while
        // openBrowser runs.
        yandexAttempt = YandexAttempt(state, verifier)
        yandexPending = true
        try {
            openBrowser(url)
        } catch (failure: Exception) {
            yandexAttempt = null
            yandexPending = false
            throw failure
        }
    }

    fun finishYandex(uri: Uri?) {
        // Redirects are taken only on the sign-in page (depth 0), outside gate mode and while no
        // auth request runs; anything else is ignored.
        if (uri == null || uri.scheme != "ru.ralvovia.android" ||
            uri.encodedAuthority != "oauth" || uri.path != "/yandex" ||
            screen.depth != 0 || gate || busy
        ) return
        val attempt = yandexAttempt ?: return
        if (uri.getQueryParameter("state") != attempt.state) return
        // The attempt is used up before any network call, so a second redirect with the same state
        // is ignored.
        yandexAttempt = null
        yandexPending = false
        val code = uri.getQueryParameter("code")
        if (uri.getQueryParameter("error") != null || code.isNullOrEmpty()) {
            error = "Вход через Яндекс ID отменён."
            return
        }
        // With a message given, authAction shows it for a 409 or 422 from the server rather than
        // the generic text.
        authAction("Вход через Яндекс ID не завершён. Попробуйте ещё раз.") {
            api.finishYandex(attempt.state, code, attempt.verifier)
            openAccount()
        }
    }

    /**
     * Incremented on every reset, so observers can tell one session from the next.
     */
    var sessionEpoch by mutableIntStateOf(0)
        private set
    val firstUnread = mutableStateMapOf<Screen, String>()

    var screen by mutableStateOf(Screen(0, "Ralvovia"))
        private set
    /**
     * The bottom entry is always the sign-in page; go pushes, back pops and switchCommunity
     * replaces the top.
     */
    private var stack = listOf(screen)

    var gate by mutableStateOf(false)
        private set
    var userId by mutableStateOf("")
        private set
    var busy by mutableStateOf(false)
        private set
    var sending by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    val authError: String get() = error.orEmpty()
    var refresh by mutableIntStateOf(0)
        private set

    val rows = mutableStateMapOf<Screen, List<JSONObject>>()
    /**
     * Reads the rows stored under the same Screen value that openAccount navigates to.
     */
    val communities get() = rows[Screen(1, "Чаты")] ?: emptyList()
    suspend fun communityAvatar(id: String, version: String): Bitmap? {
        if (id.isEmpty()) return null
        val key = id to version
        avatars.get(key)?.let { return it }
        // The client is captured so that, after the suspending load, an identity check shows
        // whether reset replaced it meanwhile.
        val client = api
        val bitmap = try {
            client.communityAvatar(id, version)
        } catch (e: IOException) {
            return null
        }
        // The session was replaced while loading; drop the stale result.
        if (client !== api) return null
        if (bitmap != null) avatars.put(key, bitmap)
        return bitmap
    }

    val drafts = mutableStateMapOf<String, String>()

    private val pending = linkedMapOf<String, Pending>()
    private var syncCursor: String? = null
    private var changesContextId: String? = null
    private var changesCursor: String? = null

    /**
     * From a community list (depth 1) the child id is community_id, otherwise context_id; a page
     * opened at depth 2 also records the community id, so from Screen(2, t, "c1") a row opens
     * Screen(3, title, contextId, "c1").
     */
    fun open(row: JSONObject) = go(
        Screen(
            screen.depth + 1,
            row.getString("title"),
            row.getString(if (screen.depth == 1) "community_id" else "context_id"),
            if (screen.depth == 2) screen.id else "",
        ),
    )

    fun switchCommunity(group: JSONObject) {
        // Only the top of the stack changes, so back still goes to the chats list and not to the
        // community left behind.
        if (screen.depth != 2 || sending) return
        val next = Screen(2, group.getString("title"), group.getString("community_id"))
        if (next == screen) return
        stack = stack.dropLast(1) + next
        screen = next
        error = null
    }

    fun back() {
        // A stack of two is [sign-in, chats], so back never returns to the sign-in page; leaving a
        // session goes through logout or reset.
        if (sending || busy || stack.size <= 2) return
        stack = stack.dropLast(1)
        screen = stack.last()
        error = null
    }

    fun retry() {
        error = null
        // Increments a counter that observers can key on to reload.
        refresh += 1
    }

    private fun fail(failure: Exception) {
        // Cancellation is rethrown, so a cancelled job stops and is not shown as a request error.
        if (failure is CancellationException) throw failure
        when {
            // A gate error drops the session and switches the sign-in form to gate mode; reset
            // runs first because it does not touch gate.
            failure is ApiError && failure.gate -> {
                reset()
                gate = true
            }
            // A 401 on a signed-in page means the session ended; on the sign-in page it is shown
            // as wrong credentials below.
            failure is ApiError && failure.status == 401 && screen.depth > 0 -> {
                reset()
                error = "Сессия завершилась. Войдите снова."
            }
            else -> error = when ((failure as? ApiError)?.status) {
                401 -> "Проверьте логин и пароль."
                429 -> "Слишком много запросов. Повторите позже."
                403 -> "Доступ ограничен сервером."
                else -> "Не удалось выполнить запрос. Попробуйте ещё раз."
            }
        }
    }

    fun authenticate(name: String, secret: String) = authAction {
        if (gate) {
            // In gate mode the credentials go to preview and only leave gate mode; a normal login
            // follows as a separate call.
            api.preview(name, secret)
            gate = false
        } else {
            api.login(name, secret)
            openAccount()
        }
    }

    private suspend fun openAccount() {
        userId = api.get(arrayOf("v1", "auth", "me")).getString("user_id")
        // Clears the code step and any Yandex attempt, so an earlier flow cannot finish into the
        // new session.
        clearAuthError()
        go(Screen(1, "Чаты"))
    }

    private fun authAction(
        invalid: String? = null,
        action: suspend () -> Unit,
    ) {
        // Only one auth request runs at a time; calls made while busy are dropped and not queued.
        if (busy) return
        busy = true
        error = null
        // The job is kept for cancelAuth; cancelling reaches fail as CancellationException, which
        // rethrows, and finally still clears busy.
        authJob = viewModelScope.launch {
            try {
                action()
            } catch (failure: Exception) {
                if (invalid != null && failure is ApiError &&
                    failure.status in listOf(409, 422)
                ) {
                    error = invalid
                } else {
                    fail(failure)
                }
            } finally {
                busy = false
            }
        }
    }

    private var authJob: Job? = null

    /** Stops the running sign-in request; the form is usable again. */
    fun cancelAuth() {
        authJob?.cancel()
    }

    /** Stand-in: Google sign-in is a sign-in service, and no Google client is configured in this build. */
    val googleClientId = ""

    fun startGoogle() = Unit

    private fun go(next: Screen) {
        // Navigation is blocked while a message is being sent, so the send's page stays on screen.
        if (sending) return
        stack = stack + next
        screen = next
        error = null
    }

    private fun reset() {
        clearAuthError()
        // A fresh client holds no session, and communityAvatar compares against it to drop results
        // from the old one.
        api = RalvoviaApi()
        avatars.evictAll()
        firstUnread.clear()
        sessionEpoch += 1
        rows.clear()
        drafts.clear()
        pending.clear()
        syncCursor = null
        changesContextId = null
        changesCursor = null
        userId = ""
        screen = Screen(0, "Ralvovia")
        stack = listOf(screen)
    }

    fun logout() {
        if (busy || sending) return
        busy = true
        viewModelScope.launch {
            try {
                api.logout()
                // reset runs only after the server logout succeeds; on failure the session and
                // data stay and fail shows the error.
                reset()
                error = null
            } catch (failure: Exception) {
                fail(failure)
            } finally {
                busy = false
            }
        }
    }

    private suspend fun snapshot(page: Screen) {
        val response = when (page.depth) {
            1 -> api.get(arrayOf("v1", "communities"))
            2 -> api.get(arrayOf("v1", "communities", page.id, "contexts"))
            else -> api.get(arrayOf("v1", "contexts", page.id, "messages"))
        }
        rows[page] = response.objects("items")
        if (page.depth == 3) {
            val unread = response.optString("first_unread_id")
            // isNull covers an explicit JSON null, which optString returns as the text "null" and
            // not as a blank string.
            if (response.isNull("first_unread_id") || unread.isBlank()) {
                firstUnread.remove(page)
            } else {
                firstUnread[page] = unread
            }
            // The changes cursor is valid for this context only; updateMessages checks the id
            // before using it.
            changesContextId = page.id
            changesCursor = response.getString("changes_cursor")
        }
    }

    private suspend fun updateMessages(page: Screen) {
        val cursor = changesCursor
        // Without a cursor for this same context, incremental changes cannot be asked for, so a
        // full snapshot is loaded.
        if (changesContextId != page.id || cursor == null) return snapshot(page)
        val changes = try {
            api.get(arrayOf("v1", "contexts", page.id, "changes"), mapOf("cursor" to cursor))
        } catch (failure: ApiError) {
            // 410 means the server no longer has the cursor's position, so the page is reloaded
            // from scratch.
            if (failure.status == 410) return snapshot(page)
            throw failure
        }
        val old = rows[page].orEmpty()
        val events = changes.objects("items").map { it.getJSONObject("message") }
        if (events.isNotEmpty()) {
            // associateBy keeps the last value per message_id, so a changed message replaces its
            // old copy; deleted or hidden ones are then dropped.
            val merged = (old + events).associateBy { it.getString("message_id") }
            rows[page] = merged.values.filterNot {
                it.optBoolean("deleted") || it.optBoolean("hidden")
            }.sortedWith(
                compareByDescending<JSONObject> { it.optString("created_at") }
                    .thenByDescending { it.optLong("context_seq") },
            ).take(50)
        }
        changesCursor = changes.getString("next_cursor")
        // Further changes remain; fall back to a full snapshot.
        if (changes.optBoolean("has_more")) snapshot(page)
    }

    suspend fun observe(page: Screen) {
        var delayMs = 2_000L
        var initial = true
        while (true) {
            // The loop ends once another page is shown, so each page runs its own observe.
            if (screen != page) return
            try {
                if (initial) {
                    snapshot(page)
                    initial = false
                }
                // With a cursor the sync call waits up to 20 seconds for news; the first call does
                // not wait, only to get a cursor.
                val params = syncCursor?.let { mapOf("cursor" to it, "wait" to "20") }
                    ?: mapOf("wait" to "0")
                val sync = api.get(arrayOf("v1", "sync"), params)
                val next = sync.getString("cursor")
                if (page.depth == 3) updateMessages(page)
                else if (next != syncCursor) snapshot(page)
                syncCursor = next
                error = null
                delayMs = 2_000
                delay(1_000)
            } catch (failure: Exception) {
                // 403 or 404 means the page is gone or forbidden, so its cached rows, unread
                // marker and avatars are dropped before the error shows.
                if (failure is ApiError && failure.status in listOf(403, 404)) {
                    rows.remove(page)
                    firstUnread.remove(page)
                    avatars.evictAll()
                }
                fail(failure)
                delay(delayMs)
                // Backoff doubles per failure, 2, 4, 8, 16 then capped at 30 seconds, and goes
                // back to 2 seconds after the next success.
                delayMs = (delayMs * 2).coerceAtMost(30_000)
            }
        }
    }

    fun send() {
        val page = screen
        val text = drafts[page.id].orEmpty().trim()
        if (page.depth != 3 || sending || text.isEmpty()) return
        // A retry of the same text reuses the pending operation and its id; edited text starts a
        // new operation.
        val operation = pending[page.id]?.takeIf { it.text == text } ?: Pending(text)
        pending[page.id] = operation
        sending = true
        viewModelScope.launch {
            try {
                api.send(page.id, operation.text, operation.id)
                drafts.remove(page.id)
                pending.remove(page.id)
                // The draft and pending operation are cleared only after the server accepts the
                // send, and retry clears the error and bumps refresh.
                retry()
            } catch (failure: Exception) {
                fail(failure)
            } finally {
                sending = false
            }
        }
    }
}
