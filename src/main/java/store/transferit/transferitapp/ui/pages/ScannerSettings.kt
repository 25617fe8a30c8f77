package store.transferit.transferitapp.ui.pages

import androidx.compose.runtime.Composable
import store.transferit.core.data.SessionManager

// PLACEHOLDER (issue 7)
@Composable
fun ScannerSettings(
    sessionManager: SessionManager,
    physicalButtonsEnabled: Boolean,
    onPhysicalButtonsChange: (Boolean) -> Unit
) {
}
