package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.Composable

// PLACEHOLDER (issue 6)
@Composable
fun PageNotFound(pageId: Double, onBack: () -> Unit) {
}
