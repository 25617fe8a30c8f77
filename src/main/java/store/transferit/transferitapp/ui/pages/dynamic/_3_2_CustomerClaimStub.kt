package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import store.transferit.core.data.UserSession

// PLACEHOLDER
@Composable
fun CustomerClaimStub(
    userSession: UserSession,
    showIdsEnabled: Boolean = false,
    onHeaderChange: (String, ImageVector, (() -> Unit)?, (() -> Unit)?) -> Unit = { _, _, _, _ -> }
) {
}
