/*
 * Exercises the signed-in pages against the backend. It covers avatars and unread badges, rail
 * switching and back navigation, the unread marker, live edits, deletes and a reset feed, the
 * 50-message cap, sending with a retried request, logout, error retry, session end, and avatar
 * caching. Each test reaches its page through open, which signs in and taps the given titles in
 * order. Backend helpers change data from outside, and the tests wait for the app to pick that up.
 */
package ru.ralvovia.android

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import ru.ralvovia.android.stub.StubBackend

class PagesTest : AppTest() {
    /**
     * For each title the wait covers both that the screen changed and that its rows have loaded,
     * so the next tap finds a drawn list.
     */
    private fun open(vararg titles: String) {
        waitForText("Войти")
        signIn()
        waitFor { model.communities.isNotEmpty() }
        for (title in titles) {
            waitForText(title)
            app.onNodeWithText(title).performClick()
            waitFor { model.screen.title == title && model.rows[model.screen] != null }
        }
    }

    /**
     * Reads the first block's text and throws if a message has none.
     */
    private val JSONObject.text get() = getJSONObject("content").getJSONArray("blocks").getJSONObject(0).getString("text")

    @Test
    fun communityListShowsAvatarsAndUnreadAndFollowsSync() {
        open()
        // A loaded avatar takes the place of the initial; "Архив" has none.
        waitFor { !shown("К") && !shown("Д") }
        assertTrue(shown("А"))
        // Анна read k1 through "Привет!" before "Релиз в пятницу" was posted, so Команда starts
        // with 1 unread. The post below raises it to 2.
        assertFalse(shown("2"))
        backend.post("k1", "u2", "Ещё одна новость")
        waitForText("2")
    }

    @Test
    fun communityShowsContextsTheRailSwitchesAndBackStopsAtTheList() {
        open("Команда")
        assertTrue(shown("общий") && shown("релизы"))
        // The rail item is found by its content description, which is the community title.
        app.onNodeWithContentDescription("Дизайн").performClick()
        waitForText("макеты")
        assertEquals("c2", model.screen.id)
        app.onNodeWithText("макеты").performClick()
        waitFor { model.screen.depth == 3 }
        // After the rail switch, back from макеты returns to Дизайн, not to Команда.
        app.activity.onBackPressedDispatcher.onBackPressed()
        waitFor { model.screen.title == "Дизайн" }
        app.onNodeWithContentDescription("Назад").performClick()
        waitFor { model.screen.depth == 1 }
        // back on the list itself leaves the depth at 1.
        model.back()
        assertEquals(1, model.screen.depth)
    }

    @Test
    fun contextShowsMessagesTheMarkerAndLiveChanges() {
        open("Команда", "общий")
        waitForText("Релиз в пятницу")
        // The first unread message here is "Релиз в пятницу", so the marker shows right away.
        assertTrue(shown("Новые сообщения"))
        backend.post("k1", "u2", "Новое")
        backend.edit("m1", "Привет всем, исправлено")
        backend.delete("m2")
        // "Привет!" was deleted, and the wait holds until the app drops it from the list.
        waitFor { shown("Новое") && shown("Привет всем, исправлено") && !shown("Привет!") }
        // Every cursor the app already has now answers 410. The app must recover, still show the
        // next post, and end with no error.
        backend.forgetChanges("k1")
        backend.post("k1", "u2", "После сброса")
        waitForText("После сброса")
        assertNull(model.error)
    }

    @Test
    fun changesReplaceDropDeletedAndHiddenAndKeepTheNewest50() {
        open("Команда", "общий")
        val ids = (0 until 60).map { backend.post("k1", "u2", "n$it") }
        backend.edit(ids[56], "n56 исправлено")
        backend.delete(ids[57])
        backend.hide(ids[58])
        // 60 posts n0..n59, then n57 is deleted and n58 hidden. The newest visible messages are
        // n59, then n56 down to n8, which makes 1 + 49 = 50.
        waitFor { model.rows[model.screen]?.first()?.text == "n59" }
        val texts = model.rows.getValue(model.screen).map { it.text }
        assertEquals(50, texts.size)
        assertEquals(listOf("n59", "n56 исправлено", "n55"), texts.take(3))
        assertEquals("n8", texts.last())
    }

    @Test
    fun sendClearsTheDraftAndARepeatAfterAFailureStoresOnce() {
        open("Команда", "общий")
        val send = app.onNodeWithContentDescription("Отправить")
        // The draft is empty, so send starts disabled.
        send.assertIsNotEnabled()
        app.onNodeWithContentDescription("Сообщение").performTextInput("Всем привет")
        // The message is stored but its answer is a 500.
        backend.failNext("v1/contexts/k1/messages", 500, afterHandling = true)
        send.performClick()
        // The stored message wakes the sync, whose answer clears the error at once, so the wait
        // is for the send to end.
        waitFor { !model.sending }
        // A failed send keeps the draft for another try.
        assertEquals("Всем привет", model.drafts["k1"])
        send.performClick()
        waitFor { model.drafts["k1"] == null && model.rows[model.screen]?.first()?.text == "Всем привет" }
        // The backend reuses a stored message whose Idempotency-Key or client_message_id it has
        // seen. One copy shows the repeat carried the first attempt's key.
        assertEquals(1, backend.texts("k1").count { it == "Всем привет" })
    }

    @Test
    fun logoutReturnsToSignInAndDropsTheSession() {
        open("Команда", "общий")
        app.onNodeWithContentDescription("Сообщение").performTextInput("черновик")
        model.back()
        // Two backs from the context reach the list, where Выйти is shown.
        model.back()
        app.onNodeWithContentDescription("Выйти").performClick()
        waitForText("Вход в Ralvovia")
        // Logout clears drafts, rows, unread markers and the user id.
        assertTrue(model.drafts.isEmpty() && model.rows.isEmpty() && model.firstUnread.isEmpty())
        assertEquals("", model.userId)
        open("Команда", "общий")
        // The draft typed before logout does not come back after a new sign-in.
        assertNull(model.drafts["k1"])
    }

    @Test
    fun errorsShowWithRetryAndAnEndedSessionReturnsToSignIn() {
        // Only the first communities call fails, so Повторить succeeds.
        backend.failNext("v1/communities", 500)
        open()
        waitForText("Не удалось выполнить запрос. Попробуйте ещё раз.")
        app.onNodeWithText("Повторить").performClick()
        waitForText("Команда")
        // The post moves the sync cursor, which reloads the list into the prepared 403.
        backend.failNext("v1/communities", 403)
        backend.post("k1", "u2", "Новость")
        waitForText("Доступ ограничен сервером.")
        // The rows for the current page are dropped with the 403 error.
        assertNull(model.rows[model.screen])
        app.onNodeWithText("Повторить").performClick()
        waitForText("Команда")
        backend.endSessions()
        waitFor { shown("Сессия завершилась. Войдите снова.") && shown("Вход в Ralvovia") }
        // Depth 0 is the sign-in form.
        assertEquals(0, model.screen.depth)
    }

    @Test
    fun avatarsOverTheSizeLimitAreRejectedAndLoadedOnesCached() {
        open()
        waitFor { !shown("К") }
        val served = backend.avatarsServed
        // A second ask for c1 at version 1 is answered without another image being served.
        runBlocking { assertNotNull(model.communityAvatar("c1", "1")) }
        assertEquals(served, backend.avatarsServed)
        // A 600 px noise PNG hardly compresses. The call also moves c2 to version 2, which the
        // next line asks for.
        backend.avatar("c2", StubBackend.png(600, 0x123456, noise = true))
        runBlocking { assertNull(model.communityAvatar("c2", "2")) }
    }
}
