package store.transferit.transferitapp

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import store.transferit.core.data.SessionManager
import store.transferit.transferitapp.ui.Main
import store.transferit.transferitapp.ui.Screen
import store.transferit.transferitapp.ui.pages.Login
import store.transferit.transferitapp.ui.pages.PinInput

@Composable
fun AppRoot(
    sessionManager: SessionManager,
    developerMode: Boolean,
    onDeveloperModeChange: (Boolean) -> Unit,
    physicalButtonsEnabled: Boolean,
    onPhysicalButtonsChange: (Boolean) -> Unit,
    showIdsEnabled: Boolean,
    onShowIdsChange: (Boolean) -> Unit,
    onThemeChange: (SessionManager.ThemeMode) -> Unit
) {
    // If this context is not an Activity, the second back press does nothing.
    val context = LocalContext.current

    // Starting at 0 makes the first press always show the toast.
    var backPressTime by remember { mutableLongStateOf(0L) }
    // A second back press within two seconds closes the activity
    val handleExit = {
        val currentTime = System.currentTimeMillis()
        if (backPressTime + 2000 > currentTime) {
            (context as? Activity)?.finish()
        } else {
            Toast.makeText(context, "Press back again to exit", Toast.LENGTH_SHORT).show()
            backPressTime = currentTime
        }
    }

    // Chosen once from the stored session and kept across recompositions; isLoggedIn is not
    // checked again while this composable stays in place.
    var screen by remember {
        mutableStateOf<Screen>(
            if (sessionManager.isLoggedIn()) Screen.Main else Screen.Login
        )
    }

    // Copied into a local val so the smart cast to Screen.PinInput can reach userId and userName,
    // which a delegated var cannot give.
    when (val currentScreen = screen) {
        is Screen.Login -> {
            BackHandler(onBack = handleExit)

            Login(
                onLogin = { userId, userName ->
                    screen = Screen.PinInput(userId, userName)
                }
            )
        }

        is Screen.PinInput -> {
            // Back from PIN entry returns to Login instead of counting toward exit.
            BackHandler {
                screen = Screen.Login
            }

            // The session is saved before switching to Main, which reads the user back from
            // sessionManager.
            PinInput(
                userId = currentScreen.userId,
                userName = currentScreen.userName,
                onPinLogin = { user ->
                    sessionManager.saveSession(user)
                    screen = Screen.Main
                },
                onBack = { screen = Screen.Login }
            )
        }

        is Screen.Main -> {
            BackHandler(onBack = handleExit)

            Main(
                userName = sessionManager.getUserDetails().name,
                user = sessionManager.getUserDetails(),
                sessionManager = sessionManager,
                developerMode = developerMode,
                onDeveloperModeChange = onDeveloperModeChange,
                physicalButtonsEnabled = physicalButtonsEnabled,
                onPhysicalButtonsChange = onPhysicalButtonsChange,
                showIdsEnabled = showIdsEnabled,
                onShowIdsChange = onShowIdsChange,
                onThemeChange = { theme ->
                    sessionManager.setThemeMode(theme)
                    onThemeChange(theme)
                },
                isSystemDark = isSystemInDarkTheme(),
                onLogout = {
                    sessionManager.clearSession()
                    screen = Screen.Login
                }
            )
        }
    }
}
