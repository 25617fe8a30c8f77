package store.transferit.transferitapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// PLACEHOLDER (issue 6)
@Composable
fun TransferItTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
