/*
 * Puts the Printer subheader into shared UI state; pressing back moves to Settings and resets the
 * sub-item id to null.
 */
package store.transferit.transferitapp.ui

import androidx.compose.runtime.MutableState
import store.transferit.transferitapp.AppDestinations

// Set Printer subheader
fun setPrinterSubHeader(
  subHeaderConfig: MutableState<SubHeaderConfig?>,
  currentDestination: MutableState<AppDestinations>,
  currentSubId: MutableState<Double?>,
) {
  // Assigning a new config replaces whatever subheader was shown before; the lambda changes the
  // destination only when it runs.
  subHeaderConfig.value = SubHeaderConfig(
    title = "Printer",
    onBack = {
      currentDestination.value = AppDestinations.SETTINGS
      currentSubId.value = null
    },
  )
}
