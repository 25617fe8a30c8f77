/*
 * Acts as a Compose disposable effect result that clears the ScannerManager callback by passing
 * null on dispose.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.DisposableEffectResult

import store.transferit.core.data.scanner.ScannerManager

// Reset callback
internal class ScannerCallbackReset : DisposableEffectResult {
    override fun dispose() {
        ScannerManager.setCallback(null)
    }
}
