/*
 * Runs MainActivity's main shell with a session saved before launch. It covers logout, the left
 * drawer, the back order between pages, the theme switch and the dashboard data from the backend.
 * The chain runs backendFirst's setup before the compose rule launches the activity, so the
 * activity starts already signed in.
 */
package store.transferit.transferitapp

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.core.view.WindowCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import store.transferit.core.data.SessionManager
import store.transferit.core.data.UserSession

/** Starts with Ana Santos (admin, warehouse 1) signed in and the light theme saved. */
@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    /**
     * Not a rule on its own; it runs inside the chain below.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backendFirst {
        SessionManager(RuntimeEnvironment.getApplication()).apply {
            saveSession(UserSession(1, 1, "ana", "Ana Santos", true, true, true, 9, 1))
            setThemeMode(SessionManager.ThemeMode.LIGHT)
        }
    }).around(compose)

    /**
     * Matches text only inside the node tagged leftDrawer, since the same titles also show outside
     * it.
     */
    private fun drawerItem(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(hasTestTag("leftDrawer")))

    private fun openFromDrawer(text: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        // Scrolls first, as the item may lie below the drawer's visible part.
        drawerItem(text).performScrollTo().performClick()
    }

    @Test
    fun aSavedSessionStartsOnMainAndLogoutKeepsTheSettings() {
        compose.onNodeWithText("Ana Santos").assertExists()
        compose.onNodeWithContentDescription("Logout").performClick()
        compose.onNodeWithText("Scan to authenticate").assertExists()
        val session = SessionManager(compose.activity)
        // Logout clears the session but keeps the saved theme.
        assertFalse(session.isLoggedIn())
        assertEquals(SessionManager.ThemeMode.LIGHT, session.getThemeMode())
    }

    @Test
    fun theDrawerOpensAPageByIdAndBackReturnsToTheDashboard() {
        compose.onNodeWithContentDescription("Menu").performClick()
        // A left swipe closes the drawer.
        compose.onNodeWithTag("leftDrawer").performTouchInput { swipeLeft() }
        compose.onNodeWithTag("leftDrawer").assertDoesNotExist()

        openFromDrawer("Customer Parcel for Release")
        compose.onNodeWithText("Parcel Release Records").assertExists()
        // The page's own header (its icon) replaces the default the menu title gives.
        compose.onNodeWithContentDescription("Customer Parcel for Release").assertExists()
        // Back from a drawer page returns to the dashboard.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Parcel Release Records").assertDoesNotExist()
        compose.onNodeWithText("Dashboard").assertExists()
    }

    @Test
    fun settingsBackReturnsToThePageItWasOpenedFrom() {
        // Settings is opened while DM Dispatch is showing, so back must return there, after first
        // leaving Printer Settings.
        compose.onNodeWithText("DM Dispatch").performClick()
        openFromDrawer("Settings")
        compose.onNodeWithText("Printer Settings").performClick()
        compose.onNodeWithText("Printer").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Printer Settings").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("DM Dispatch").assertExists()
    }

    @Test
    fun theThemeSwitchSavesAndApplies() {
        val insets = WindowCompat.getInsetsController(compose.activity.window, compose.activity.window.decorView)
        // The saved LIGHT theme gives light status bar icons.
        assertTrue(insets.isAppearanceLightStatusBars)
        openFromDrawer("Settings")
        // The theme switch must be the only toggleable node on the Settings page.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Enabled").assertExists()
        assertEquals(SessionManager.ThemeMode.DARK, SessionManager(compose.activity).getThemeMode())
        // The switch saves DARK and turns the status bar icons dark-mode at once.
        assertFalse(insets.isAppearanceLightStatusBars)
    }

    @Test
    fun theDashboardShowsTheWarehouseMonitoring() {
        // The monitoring data comes from the backend, so this waits up to 10 s for it.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Delivery Monitoring: Main Warehouse").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Cebu Branch").assertExists()
        compose.onNodeWithText("Van 3").assertExists()
        // Total parcels of the four schedules: 40 + 18 + 25 + 9.
        compose.onNodeWithText("92").assertExists()
    }
}
