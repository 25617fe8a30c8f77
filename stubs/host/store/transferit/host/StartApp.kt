// Host launcher standing in for the device: starts the backend stand-in, then launches MainActivity
// under Robolectric the way the launcher icon does, waits for its first screen and prints what the
// screen shows (texts and controls from Compose's semantics tree). Run it by name:
//   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package store.transferit.host

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.transferit.testing.TestBackend
import store.transferit.transferitapp.MainActivity

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val backend = TestBackend.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("Backend stand-in: ${backend.baseUrl}")
        // The first screen is up once it shows text and the start-up update check has been answered.
        compose.waitUntil(timeoutMillis = 60_000) {
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithText("", substring = true).fetchSemanticsNodes().isNotEmpty() &&
                "dashboard/get_app_update" in backend.requests
        }
        compose.waitForIdle()
        println("=== MainActivity: first screen ===")
        println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
    }
}
