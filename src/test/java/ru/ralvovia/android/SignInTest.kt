/*
 * Drives the sign-in form against the backend through each way in. It covers password, with a
 * wrong one first, the preview gate, a code by email with a resend, and Yandex ID through a
 * browser intent and a redirect back into the activity. It also cancels a slow attempt. Every test
 * waits for the form first, then checks the model's state or the texts shown.
 */
package ru.ralvovia.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInTest : AppTest() {
    @Test
    fun passwordSignsInAndAWrongOneIsReported() {
        waitForText("Войти")
        app.onNodeWithText("Email").performTextInput("anna@example.ru")
        // With only the email filled in, Войти stays disabled.
        app.onNodeWithText("Войти").assertIsNotEnabled()
        app.onNodeWithText("Пароль").performTextInput("wrong")
        app.onNodeWithText("Войти").performClick()
        waitForText("Проверьте логин и пароль.")
        app.onNodeWithText("Пароль").performTextClearance()
        app.onNodeWithText("Пароль").performTextInput("anna-password")
        app.onNodeWithText("Войти").performClick()
        waitForText("Чаты")
        // u1 is the backend's user with these credentials.
        assertEquals("u1", model.userId)
    }

    @Test
    fun previewGateSwitchesTheFormUntilThePreviewLogin() {
        // With the gate on, every call but the preview login answers 401 preview_login_required.
        backend.previewGate = true
        waitForText("Войти")
        signIn()
        waitFor { model.gate && !model.busy }
        // While the gate is shown, the same form takes the preview credentials.
        signIn(backend.previewUser, backend.previewPassword)
        waitFor { !model.gate && !model.busy }
        assertNull(model.error)
        // A normal sign-in works once the gate is passed.
        signIn()
        waitForText("Чаты")
    }

    @Test
    fun codeByEmailGoesToTheTypedAddressAndSignsIn() {
        waitForText("Войти")
        app.onNodeWithText("Email").performTextInput("anna@example.ru")
        // Requests a code for the typed address, which the backend keeps in mailbox.
        app.onNodeWithText("Корпоративная почта").performClick()
        waitForText("Код отправлен на anna@example.ru")
        // The form goes back to the password fields without losing the typed email.
        app.onNodeWithText("Изменить email").performClick()
        waitForText("Пароль")
        app.onNodeWithText("Корпоративная почта").performClick()
        waitForText("Код отправлен на anna@example.ru")
        val field = app.onNodeWithContentDescription("Код из письма")
        // Codes run from 100000 to 999999, so "000000" is always rejected.
        field.performTextInput("000000")
        app.onNodeWithText("Подтвердить").performClick()
        waitForText("Код неверен или истёк. Запросите новый код.")
        val first = backend.mailbox.getValue("anna@example.ru")
        app.onNodeWithText("Выслать ещё раз").performClick()
        // Waits until a different code is in the mailbox and the request has ended.
        waitFor { backend.mailbox["anna@example.ru"] != first && !model.busy }
        field.performTextClearance()
        field.performTextInput(backend.mailbox.getValue("anna@example.ru"))
        app.onNodeWithText("Подтвердить").assertIsEnabled().performClick()
        waitForText("Чаты")
    }

    @Test
    fun yandexOpensTheBrowserAndItsRedirectSignsIn() {
        // Taps Яндекс and waits until the model expects a redirect. It then returns the URI of the
        // VIEW intent the activity started.
        fun start(): Uri {
            app.onNodeWithText("Яндекс").performClick()
            waitFor { model.yandexPending }
            val opened = shadowOf(app.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            return opened.data!!
        }
        // Delivers the app's deep link to the running activity as a new intent.
        fun redirect(query: String) = InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
            app.activity, Intent(Intent.ACTION_VIEW, Uri.parse("ru.ralvovia.android://oauth/yandex?$query")),
        )
        waitForText("Войти")
        val first = start()
        // Without its query, the URI must be the authorize endpoint.
        assertEquals("https://oauth.yandex.ru/authorize", first.buildUpon().clearQuery().build().toString())
        assertNotNull(first.getQueryParameter("code_challenge"))
        redirect("state=another&code=" + backend.authorize(first.getQueryParameter("state")!!))
        // A redirect with another state is ignored, and the model keeps waiting.
        assertTrue(model.yandexPending)
        redirect("state=${first.getQueryParameter("state")}&error=access_denied")
        // The right state with an error cancels the attempt with a message.
        waitForText("Вход через Яндекс ID отменён.")
        // A fresh start gives a new state, and the code issued for it signs in.
        val state = start().getQueryParameter("state")!!
        redirect("state=$state&code=${backend.authorize(state)}")
        waitForText("Чаты")
    }

    @Test
    fun cancelStopsARunningSignIn() {
        // Each answer is held 5 s, so the sign-in is still running when Отменить is tapped.
        backend.delayMs = 5_000
        waitForText("Войти")
        signIn()
        waitForText("Отменить")
        app.onNodeWithText("Отменить").performClick()
        waitFor { !model.busy }
        app.onNodeWithText("Войти").assertIsEnabled()
        assertEquals(0, model.screen.depth)
        // Cancelling leaves the form usable, at depth 0, with no error.
        assertNull(model.error)
    }
}
