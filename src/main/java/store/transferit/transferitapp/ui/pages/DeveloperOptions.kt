package store.transferit.transferitapp.ui.pages

import androidx.compose.runtime.Composable

// PLACEHOLDER (issue 7)
@Composable
fun DeveloperOptions(
    developerMode: Boolean,
    onDeveloperModeChange: (Boolean) -> Unit,
    showIdsEnabled: Boolean,
    onShowIdsChange: (Boolean) -> Unit
) {
}
