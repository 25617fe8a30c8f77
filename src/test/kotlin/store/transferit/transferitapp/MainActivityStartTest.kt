/*
 * Starts MainActivity with the test backend and checks its start-up behaviour. It opens on the
 * Login screen and asks the backend for an app update. It offers version 1.1 and, on Update,
 * downloads the file into filesDir/updates and hands it to the installer through a FileProvider
 * URI. A network loss followed by a return makes it ask the backend again.
 */
package store.transferit.transferitapp

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import store.transferit.stubs.BackendStub
import store.transferit.testing.TestBackend

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    /**
     * A field initialiser runs before the rule launches the activity, so the backend URL is
     * already set.
     */
    private val backend = TestBackend.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * True when at least one node with this text exists, without failing when none does.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun startsOnTheLoginScreenAndOffersTheNewerUpdate() {
        compose.onNodeWithText("Scan to authenticate").assertExists()
        // The seed data offers v1.1 together with its notes.
        compose.waitUntil(timeoutMillis = 20_000) { shows("Update Available (v1.1)") }
        compose.onNodeWithText("Faster scanning and printing fixes.").assertExists()
    }

    @Test
    fun updateDownloadsTheApkAndOpensTheInstallerOnIt() {
        compose.waitUntil(timeoutMillis = 20_000) { shows("Update") }
        compose.onNodeWithText("Update").performClick()
        var installer: Intent? = null
        // Drains the started activities until one with ACTION_VIEW turns up.
        compose.waitUntil(timeoutMillis = 10_000) {
            installer = generateSequence { shadowOf(compose.activity).nextStartedActivity }
                .firstOrNull { it.action == Intent.ACTION_VIEW }
            installer != null
        }
        val uri = installer!!.data!!
        // The download is exposed through the app's FileProvider under the updates path.
        assertEquals("content://store.transferit.transferitapp.fileprovider/updates/update.apk", uri.toString())
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        // The read grant lets the installer open the content URI.
        assertNotEquals(0, installer!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The saved file holds exactly the body the backend served.
        assertEquals("PK-stand-in-apk-1.1", File(compose.activity.filesDir, "updates/update.apk").readText())
    }

    @Test
    fun aReconnectChecksAgainAndAnEqualVersionIsNoUpdate() {
        compose.waitUntil(timeoutMillis = 20_000) { shows("Update Available (v1.1)") }
        // The update entry now carries version code 1 and name "1.0", which must not count as
        // newer.
        backend.data.updates[0] = BackendStub.AppUpdate("transferit-wh", 1, "1.0", null, "same.apk", "")
        val manager = compose.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork!!
        // Loss followed by availability should trigger a second update check.
        shadowOf(manager).networkCallbacks.toList().forEach { it.onLost(network) }
        compose.waitForIdle()
        shadowOf(manager).networkCallbacks.toList().forEach { it.onAvailable(network) }
        compose.waitUntil(timeoutMillis = 10_000) { !shows("Update Available (v1.1)") }
        // One check at start and one after the reconnect.
        assertEquals(2, backend.requests.count { it == "dashboard/get_app_update" })
    }
}
