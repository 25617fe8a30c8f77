package store.transferit.transferitapp.ui

import androidx.compose.runtime.Composable
import store.transferit.core.data.SessionManager
import store.transferit.core.data.UserSession

// PLACEHOLDER (issue 6)
@Composable
fun Main(
    userName: String,
    user: UserSession,
    sessionManager: SessionManager,
    developerMode: Boolean,
    onDeveloperModeChange: (Boolean) -> Unit,
    physicalButtonsEnabled: Boolean,
    onPhysicalButtonsChange: (Boolean) -> Unit,
    showIdsEnabled: Boolean,
    onShowIdsChange: (Boolean) -> Unit,
    onThemeChange: (SessionManager.ThemeMode) -> Unit,
    isSystemDark: Boolean,
    onLogout: () -> Unit
) {
}
