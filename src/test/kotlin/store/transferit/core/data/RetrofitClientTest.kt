/*
 * Runs RetrofitClient against the test backend to check two things. Text printed around a JSON
 * reply is removed before parsing. A failed API call is reported to Logs/error, but a failed
 * report is not reported again.
 */
package store.transferit.core.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import store.transferit.testing.TestBackend

@RunWith(RobolectricTestRunner::class)
class RetrofitClientTest {
    /**
     * Reset per test instance, so failPaths, noise and logs start from the seed state.
     */
    private val backend = TestBackend.start()

    /**
     * Polls every 50 ms for up to 10 s, because the error report arrives apart from the failing
     * call.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test
    fun textAroundTheJsonIsStrippedBeforeParsing() {
        // The backend wraps its reply in this text.
        backend.noise = "<br/>Notice: Undefined index\n"
        val found = runBlocking { RetrofitClient.instance.searchUser("cruz") }
        assertEquals(listOf("Ben Cruz", "Carla Cruz"), found.results.map { it.text })
    }

    @Test
    fun aFailedCallIsReportedButAFailedReportIsNot() {
        // Makes validate_pin answer with an error; the 500 shows in the logged page name.
        backend.failPaths += "dashboard/validate_pin"
        val failure = runCatching { runBlocking { RetrofitClient.instance.validatePin(1, "123456") } }
        assertTrue(failure.exceptionOrNull() is HttpException)
        waitFor { backend.data.logs.isNotEmpty() }
        assertEquals("API_HTTP_500", backend.data.logs.single().page)

        // Now the report itself fails. The second validatePin sends one report, which makes two
        // Logs/error requests in all. The 1 s sleep confirms no third request follows, and the
        // stored logs stay at the one report that succeeded.
        backend.failPaths += "Logs/error"
        runCatching { runBlocking { RetrofitClient.instance.validatePin(1, "123456") } }
        waitFor { backend.requests.count { it == "Logs/error" } == 2 }
        Thread.sleep(1_000)
        assertEquals(2, backend.requests.count { it == "Logs/error" })
        assertEquals(1, backend.data.logs.size)
    }
}
