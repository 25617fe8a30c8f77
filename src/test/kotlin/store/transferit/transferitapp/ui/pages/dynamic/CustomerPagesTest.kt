/*
 * Checks the three customer pages by switching one DynamicPageResolver between ids 3.1, 3.2 and
 * 3.3 through Compose state. For each id it reads the title from onHeaderChange, sends a scan, and
 * toggles the filter between search and a date range, checking what each toggle clears or resets.
 * The default zone is set behind UTC, so a date taken in UTC can differ from today as formatted
 * here.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.transferit.core.data.UserSession
import store.transferit.core.data.scanner.ScannerManager

@RunWith(RobolectricTestRunner::class)
class CustomerPagesTest {
    @get:Rule
    val compose = createComposeRule()

    private val user = UserSession(1, 1, "tester", "Tester", true, false, false, 0, 1)
    private val zone = TimeZone.getDefault()

    /**
     * TimeZone.setDefault is JVM-wide, so the original zone is put back after each test.
     */
    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Pages 3.1, 3.2, 3.3: own title, a scan fills the search, toggling resets search and dates. */
    @Test
    fun scanFillsSearchAndToggleResetsFilter() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")) // behind UTC
        // Formatted after the zone change, so this is the local date in the test's zone.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        var pageId by mutableStateOf(3.1)
        var title = ""
        compose.setContent { DynamicPageResolver(pageId, user, onHeaderChange = { t, _, _, _ -> title = t }) }
        val titles = mapOf(3.1 to "Customer Parcel", 3.2 to "Customer Claim Stub", 3.3 to "Customer Parcel for Release")
        for ((id, expected) in titles) {
            // runOnIdle changes pageId between frames, and waitForIdle then lets the new page
            // report its header.
            compose.runOnIdle { pageId = id }
            compose.waitForIdle()
            assertEquals(expected, title)

            // The code carries a leading space and a trailing newline, and the next assertion
            // expects it trimmed in the search field.
            compose.runOnUiThread { ScannerManager.notifyScanResult(" SCAN-$id\n") }
            compose.onNodeWithText("SCAN-$id").assertExists()

            // Date mode starts at today..today; pick another start date.
            compose.onNodeWithContentDescription("Toggle Filter Mode").performClick()
            // Two nodes show today's date, one for the start and one for the end.
            compose.onAllNodesWithText(today).assertCountEquals(2)
            compose.onNodeWithText("Start").performClick()
            // Picks day 10, or 11 when today is the 10th, so the new start always differs from
            // today.
            val day = if (today.endsWith("-10")) "11" else "10"
            // The picker's day cell is matched in the unmerged tree by text containing the day
            // followed by a comma, plus a click action.
            compose.onNode(hasText(" $day,", substring = true) and hasClickAction(), useUnmergedTree = true).performClick()
            compose.onNodeWithText("OK").performClick()
            compose.onAllNodesWithText(today).assertCountEquals(1)
            // The new start shows as today's year and month with the chosen day.
            compose.onNodeWithText(today.dropLast(2) + day).assertExists()

            // Back to search: empty search; and to dates again: today..today.
            compose.onNodeWithContentDescription("Toggle Filter Mode").performClick()
            // Leaving date mode empties the search, so the scanned code is gone.
            compose.onNodeWithText("SCAN-$id").assertDoesNotExist()
            compose.onNodeWithContentDescription("Toggle Filter Mode").performClick()
            compose.onAllNodesWithText(today).assertCountEquals(2)
            // Toggled back, so the next page in the loop begins in search mode.
            compose.onNodeWithContentDescription("Toggle Filter Mode").performClick()
        }
    }
}
