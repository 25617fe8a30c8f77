/*
 * Checks that NetworkObserver's isConnected flow follows the default network's lost and available
 * callbacks. It also checks that isCurrentlyConnected reads false after a loss, and that the
 * observer's callback stays registered only while the flow is collected.
 */
package store.transferit.core.data

import android.content.Context
import android.net.ConnectivityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkObserverTest {
    @Test
    fun isConnectedFollowsTheDefaultNetwork() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The same Network object is passed to every callback below.
        val network = manager.activeNetwork!!
        val observer = NetworkObserver(context)
        val seen = mutableListOf<Boolean>()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // With Dispatchers.Unconfined the collector runs at once, so each value is in seen before
        // the next callback call.
        scope.launch { observer.isConnected.collect { seen += it } }

        shadowOf(manager).setActiveNetworkInfo(null)
        // The callbacks are iterated from a copy, so the set can change while they run.
        shadowOf(manager).networkCallbacks.toList().forEach { it.onLost(network) }
        assertFalse(observer.isCurrentlyConnected)
        shadowOf(manager).networkCallbacks.toList().forEach { it.onAvailable(network) }
        scope.cancel()

        // The first true is the value emitted before any callback, while the network is still up.
        assertEquals(listOf(true, false, true), seen)
        // Cancelling the only collector must have unregistered the observer's callback.
        assertEquals(emptySet<Any>(), shadowOf(manager).networkCallbacks)
    }
}
