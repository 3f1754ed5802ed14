package ru.ralvovia.android

import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The start: MainActivity against the stub backend, printing what its first screen shows. */
class StartTest : AppTest() {
    @Test
    fun startsOnTheSignInForm() {
        waitForText("Войти")
        val text = screenText()
        println("First screen (backend ${backend.url}):\n" + text.joinToString("\n") { "  $it" })
        assertTrue(text.containsAll(listOf("Вход в Ralvovia", "Яндекс", "Корпоративная почта", "Email", "Пароль", "Войти")))
    }

    /** The dark theme: its own palette and wordmark. */
    @Test
    @Config(qualifiers = "+night")
    fun startsInTheDarkTheme() {
        waitForText("Вход в Ralvovia")
        assertTrue(app.activity.resources.configuration.isNightModeActive)
    }
}
