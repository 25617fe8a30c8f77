package store.transferit.core.data.scanner

import androidx.activity.ComponentActivity

// PLACEHOLDER (issue 5)
class CameraScannerActivity : ComponentActivity()
