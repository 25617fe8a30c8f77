package store.transferit.core.data

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

// PLACEHOLDER (issue 4)
class NetworkObserver(context: Context) {
    val isCurrentlyConnected: Boolean = true
    val isConnected: Flow<Boolean> = flowOf(true)
}
