/*
 * Records log entries on a remote endpoint through RetrofitClient and also writes them to Logcat.
 * Both public log overloads go through sendLog. The exception form takes its message and stack
 * trace from the exception and always uses the level ERROR. The manual form sends a fixed
 * placeholder in place of a stack trace. Each network call is launched on a shared IO coroutine
 * scope, so callers never wait, and send failures appear only in Logcat.
 */
package store.transferit.core.data.utils

import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.UserSession

object RemoteLogger {
    private const val TAG = "RemoteLogger"
    /**
     * This one scope is shared by every send and is never cancelled here, so a launched send keeps
     * running after the caller has moved on.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Logs an exception to the remote server asynchronously
     */
    fun log(page: String, exception: Exception, userSession: UserSession? = null) {
        val message = exception.message ?: "Unknown Error"
        val stackTrace = Log.getStackTraceString(exception)
        sendLog(page, message, "ERROR", stackTrace, userSession)
    }

    /**
     * Logs a manual message/warning to the remote server asynchronously
     */
    fun log(page: String, message: String, level: String = "INFO", userSession: UserSession? = null) {
        sendLog(page, message, level, "Manual Log", userSession)
    }

    private fun sendLog(page: String, message: String, level: String, stackTrace: String, userSession: UserSession?) {
        // Also log locally
        if (level == "ERROR") {
            // Only the exact level string "ERROR" goes to Log.e; any other level, such as "WARN",
            // is written with Log.i.
            Log.e(TAG, "[$page] $message")
        } else {
            Log.i(TAG, "[$page] $message")
        }

        // Messages from the logger's own page are not sent remotely
        if (page == "RemoteLogger") return

        scope.launch {
            try {
                val sn = getSerialNumber()
                val deviceInfo = "Model: ${Build.MODEL}, Brand: ${Build.MANUFACTURER}, SDK: ${Build.VERSION.SDK_INT}"
                // When no session is passed, the user id is sent as 0.
                val response = RetrofitClient.instance.logError(
                    sn,
                    userSession?.user_id ?: 0,
                    level,
                    page,
                    message,
                    stackTrace,
                    deviceInfo
                )
                // A success line is written only when sw is 1 and a log id comes back; any other
                // response is ignored without a message.
                if (response.sw == 1 && response.log_id != null) {
                    Log.d(TAG, "Remote log saved! ID: ${response.log_id}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send remote log: ${e.message}")
            }
        }
    }

    private fun getSerialNumber(): String {
        try {
            // Build.getSerial throws SecurityException when the app lacks the required permission,
            // so the fallback value carries only the device model.
            return Build.getSerial()
        } catch (e: SecurityException) {
            return "SN_HIDDEN_${Build.MODEL}"
        } catch (e: Exception) {
            return "UNKNOWN_SN_${Build.MODEL}"
        }
    }
}
