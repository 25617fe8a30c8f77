package store.transferit.transferitapp

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import store.transferit.core.data.SessionManager
import store.transferit.core.data.scanner.ScannerManager
import store.transferit.testing.TestBackend

/** Starts the stand-in, then runs setup, before the activity, which reaches RetrofitClient at once. */
internal fun backendFirst(setup: () -> Unit = {}) = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            TestBackend.start()
            setup()
            base.evaluate()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backendFirst()).around(compose)

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Ben Cruz's card scanned on Login, then the PIN typed on the keypad. */
    private fun scanBenAndEnter(pin: String) {
        // The scanner drops a code repeated within 150 ms, and the other case scans this card too.
        Thread.sleep(150)
        compose.runOnUiThread { ScannerManager.notifyScanResult("EMP002") }
        waitForText("Enter PIN")
        // The PIN field's own text holds the digits typed so far, so keys are told from it.
        pin.forEach { compose.onNode(hasText(it.toString()) and SemanticsMatcher.keyNotDefined(SemanticsProperties.EditableText)).performClick() }
    }

    @Test
    fun theRightPinReachesMainWithTheSessionSaved() {
        scanBenAndEnter("234567")
        waitForText("Dashboard")
        compose.onNodeWithText("Ben Cruz").assertExists()
        val session = SessionManager(compose.activity)
        assertTrue(session.isLoggedIn())
        assertEquals(2, session.getUserDetails().user_id)
    }

    @Test
    fun aWrongPinShowsTheServerMessageAndClearsTheBoxes() {
        scanBenAndEnter("999999")
        waitForText("Invalid PIN")
        compose.onAllNodesWithText("●", useUnmergedTree = true).assertCountEquals(0)
        assertFalse(SessionManager(compose.activity).isLoggedIn())
    }
}
