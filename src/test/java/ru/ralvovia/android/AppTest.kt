/*
 * Base for the UI tests. Each test gets a new backend whose URL goes into the "ralvovia.backend"
 * system property before MainActivity starts, and the backend closes after the activity is gone.
 * Tests reach the activity's MessengerModel, poll for a condition while advancing both the Compose
 * clock and the main looper, type into the sign-in form, and flatten the semantics tree to text.
 */
package ru.ralvovia.android

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import ru.ralvovia.android.stub.StubBackend

/** MainActivity under Robolectric, pointed at a fresh stub backend for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts from the backend's
     * seeded users and messages.
     */
    val backend = StubBackend()

    /**
     * Order 0 wraps the compose rule, so the property is set before the activity launches and the
     * backend closes only after the activity is torn down.
     */
    @get:Rule(order = 0)
    val pointAtBackend = object : ExternalResource() {
        override fun before() {
            System.setProperty("ralvovia.backend", backend.url)
        }

        override fun after() = backend.close()
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * The getter looks the ViewModel up each time but gets the same instance while the activity
     * lives.
     */
    val model get() = ViewModelProvider(app.activity)[MessengerModel::class.java]

    /** Lets the app's clock and the stub run until [condition] holds. */
    fun waitFor(condition: () -> Boolean) {
        // The limit is 20 s of wall time, since the test clock is advanced by hand. When it is
        // exceeded, check throws "timed out".
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The short real sleep gives the backend's threads time to answer before the clocks
            // move on.
            Thread.sleep(15)
            // The screens' effects run on the test's clock, the rest on the main looper's.
            app.mainClock.advanceTimeBy(100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Matches nodes whose text equals the string exactly, so shown("2") finds a badge reading "2"
     * but not "12".
     */
    fun shown(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String) = waitFor { shown(text) }

    /**
     * The defaults are the backend's user u1.
     */
    fun signIn(email: String = "anna@example.ru", password: String = "anna-password") {
        app.onNodeWithText("Email").performTextInput(email)
        app.onNodeWithText("Пароль").performTextInput(password)
        app.onNodeWithText("Войти").performClick()
    }

    /** The texts and descriptions on the screen, in order. */
    fun screenText(): List<String> {
        // Pre-order walk: the node's texts, then its descriptions, then each child in turn.
        fun walk(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                node.children.flatMap(::walk)
        // The unmerged tree keeps each child's own text apart instead of merging it into its
        // parent's.
        return walk(app.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }
}
