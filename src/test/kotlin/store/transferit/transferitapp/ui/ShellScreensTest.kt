/*
 * Renders two shell screens under Robolectric and checks their fallback text: the page resolver
 * given an id with no page, and the dashboard for a warehouse without monitoring data, whose load
 * needs TestBackend started first.
 */
package store.transferit.transferitapp.ui

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.transferit.core.data.UserSession
import store.transferit.testing.TestBackend
import store.transferit.transferitapp.ui.pages.dynamic.DynamicPageResolver

@RunWith(RobolectricTestRunner::class)
class ShellScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private val user = UserSession(1, 1, "ana", "Ana Santos", true, true, true, 9, 1)

    @Test
    fun anUnknownPageIdShowsPageNotFoundAndGoesBack() {
        // Counts onBack calls, so the test can prove that one click on Go Back reaches the
        // callback exactly once.
        var backs = 0
        compose.setContent { DynamicPageResolver(9.9, user, onBack = { backs++ }) }
        compose.onNodeWithText("No page exists for id 9.9.").assertExists()
        compose.onNodeWithText("Go Back").performClick()
        assertEquals(1, backs)
    }

    @Test
    fun aWarehouseWithoutMonitoringShowsTheError() {
        TestBackend.start()
        compose.setContent { Dashboard(user.copy(warehouse = 9), onOpenPage = {}) }
        // The dashboard loads asynchronously, so the message is polled for up to ten seconds
        // instead of asserted right after setContent.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("No monitoring data for this warehouse").fetchSemanticsNodes().isNotEmpty() }
    }
}
