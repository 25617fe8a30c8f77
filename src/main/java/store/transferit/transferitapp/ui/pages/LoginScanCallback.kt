/*
 * Handles barcode scans by writing each decoded code into Compose state and searching for it as a
 * user through the shared Retrofit client in a coroutine. The outcome is reported through the
 * caller's state holders and callback. Those holders belong to the caller and are only written
 * here. isLoading brackets each request, and errors or non-unique results appear by setting
 * showDialog.
 */
package store.transferit.transferitapp.ui.pages

import android.util.Log

import androidx.compose.runtime.MutableState

import java.net.UnknownHostException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.SearchResult
import store.transferit.core.data.scanner.ScanApi

class LoginScanCallback(private val scope: CoroutineScope, private val scannedCode: MutableState<String>, private val errorMessage: MutableState<String?>, private val onUserScanned: (id: Int, name: String) -> Unit, private val isLoading: MutableState<Boolean>, private val searchResults: MutableState<List<SearchResult>>, private val showDialog: MutableState<Boolean>) :
    ScanApi.DecodeCallback {

    // Looks up the scanned code; a single match is passed on directly, anything else opens the dialog.
    override fun onDecodeComplete(symbology: Int, length: Int, data: ByteArray, api: ScanApi) {

        // Bytes are decoded as UTF-8 and trimmed, so surrounding whitespace never reaches the
        // search.
        val barcode = String(data, Charsets.UTF_8).trim()
        Log.d("SCAN", "Scanned in Login: $barcode")

        scannedCode.value = barcode
        // Clears any error left by an earlier scan before the new lookup starts.
        errorMessage.value = null
        scope.launch {
            try {
                isLoading.value = true
                val response = RetrofitClient.instance.searchUser(barcode)
                if (response.success) {
                    searchResults.value = response.results
                    // Exactly one match skips the dialog; zero or several keep searchResults
                    // filled for the dialog to list.
                    if (searchResults.value.size == 1) {
                        val user = searchResults.value[0]
                        onUserScanned(user.id, user.text)
                    } else {
                        showDialog.value = true
                    }
                } else {
                    // A failed response empties the list, so the dialog cannot show stale matches
                    // from a previous scan.
                    searchResults.value = emptyList()
                    showDialog.value = true
                }
            } catch (e: UnknownHostException) {
                Log.e("SCAN", "No internet access", e)
                errorMessage.value = "No internet access."
                showDialog.value = true
            } catch (e: Exception) {
                Log.e("SCAN", "Error searching user: ${e.message}", e)
                errorMessage.value = "Error: ${e.message}"
                showDialog.value = true
            } finally {
                // Runs on every path, so the loading flag cannot stay set after an error.
                isLoading.value = false
            }
        }
    }

    override fun onEvent(event: Int, info: Int, data: ByteArray, api: ScanApi) {
        Log.d("SCAN", "Event: $event")
    }
}
