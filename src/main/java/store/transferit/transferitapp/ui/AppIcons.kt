/*
 * Gathers the Material icon vectors the Compose screens draw into one object, so a screen names
 * AppIcons.home and similar rather than importing icon sets itself. Most entries come from the
 * filled set, reached as Icons.Default. A few come from the AutoMirrored filled set and one from
 * the Outlined set. Each value is read once, when the object is first initialized, and is shared
 * by every caller after that.
 */
package store.transferit.transferitapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * All Material icons used in the Compose UI, centralized.
 */
object AppIcons {
  val home: ImageVector = Icons.Default.Home
  val settings: ImageVector = Icons.Default.Settings
  val refresh: ImageVector = Icons.Default.Refresh
  val expandLess: ImageVector = Icons.Default.ExpandLess
  val expandMore: ImageVector = Icons.Default.ExpandMore
  val circle: ImageVector = Icons.Default.Circle
  /**
   * Logout, ArrowBack, ArrowForward, Backspace and Label come from the AutoMirrored set, so a
   * right-to-left layout draws them flipped. The arrows and the backspace then still point the way
   * the text runs.
   */
  val logout: ImageVector = Icons.AutoMirrored.Filled.Logout
  val arrowBack: ImageVector = Icons.AutoMirrored.Filled.ArrowBack
  val arrowForward: ImageVector = Icons.AutoMirrored.Filled.ArrowForward
  /**
   * Icons.Filled is the same set that Icons.Default refers to, so this entry is drawn in the same
   * filled style as its neighbours.
   */
  val menu: ImageVector = Icons.Filled.Menu
  val info: ImageVector = Icons.Default.Info
  val print: ImageVector = Icons.Default.Print
  val qrCodeScanner: ImageVector = Icons.Default.QrCodeScanner
  val chevronRight: ImageVector = Icons.Default.ChevronRight
  val warning: ImageVector = Icons.Default.Warning
  val backspace: ImageVector = Icons.AutoMirrored.Filled.Backspace
  val label: ImageVector = Icons.AutoMirrored.Filled.Label
  val add: ImageVector = Icons.Default.Add
  val checkCircle: ImageVector = Icons.Default.CheckCircle
  val group: ImageVector = Icons.Default.Group
  val inventory: ImageVector = Icons.Default.Inventory
  /**
   * This is the only outlined icon here; every other entry is filled.
   */
  val qrCode: ImageVector = Icons.Outlined.QrCode2
  val search: ImageVector = Icons.Default.Search
  val calendarMonth: ImageVector = Icons.Default.CalendarMonth
  val close: ImageVector = Icons.Default.Close
  val playArrow: ImageVector = Icons.Default.PlayArrow
  val pause: ImageVector = Icons.Default.Pause
  val delete: ImageVector = Icons.Default.Delete
  /**
   * The property is named developer, but the vector is the Code icon. Screens select it by this
   * property name, not by the icon's name.
   */
  val developer: ImageVector = Icons.Default.Code
}
