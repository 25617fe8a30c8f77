package store.transferit.transferitapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import store.transferit.transferitapp.R

/**
 * The app's colours from res/values/colors.xml: the deep purple and teal in light mode, their pale
 * tints in dark mode. darkTheme is read on every recomposition, so a theme change applies at once.
 */
@Composable
fun TransferItTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = colorResource(R.color.purple_200),
            secondary = colorResource(R.color.teal_200),
            tertiary = colorResource(R.color.teal_700),
            onPrimary = colorResource(R.color.black),
            onSecondary = colorResource(R.color.black)
        )
    } else {
        lightColorScheme(
            primary = colorResource(R.color.purple_500),
            secondary = colorResource(R.color.teal_700),
            tertiary = colorResource(R.color.purple_700),
            onPrimary = colorResource(R.color.white),
            onSecondary = colorResource(R.color.white)
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
