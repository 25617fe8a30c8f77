/*
 * Stores the login session and the app and device settings in one private SharedPreferences file,
 * behind typed getters and setters. Enum settings are saved under their constant name and read
 * back with valueOf, with a fixed default when the key is absent or the name is not recognised.
 * saveSession writes every user field plus the logged-in flag in one edit, and getUserDetails
 * rebuilds a UserSession from those keys, filling in zero, empty or false where a key is missing.
 * clearSession removes only those session keys, so printer, theme and scanner settings outlive a
 * logout.
 */
package store.transferit.core.data

import android.content.Context
import androidx.core.content.edit

class SessionManager(context: Context) {
    /**
     * Every method reads and writes this one file, so the key names in the companion object are
     * what make values line up between setters and getters.
     */
    private val prefs = context.getSharedPreferences("user_session", Context.MODE_PRIVATE)

    // --- Printer Settings ---

    fun savePrinter(name: String?, mac: String?) {
        // The edit block applies both puts together. Passing null for name or mac removes that key
        // instead of storing a value.
        prefs.edit {
            putString(KEY_PRINTER_NAME, name)
            putString(KEY_PRINTER_MAC, mac)
        }
    }

    /**
     * Returns the pair as (name, mac). Either part is null if it was never saved or was saved as
     * null.
     */
    fun getSavedPrinter(): Pair<String?, String?> {
        return Pair(
            prefs.getString(KEY_PRINTER_NAME, null),
            prefs.getString(KEY_PRINTER_MAC, null)
        )
    }

    /**
     * Uses its own keys, so this printer and the one in savePrinter can be stored side by side
     * without overwriting each other.
     */
    fun saveNiimbotPrinter(name: String?, mac: String?) {
        prefs.edit {
            putString(KEY_NIIMBOT_NAME, name)
            putString(KEY_NIIMBOT_MAC, mac)
        }
    }

    fun getSavedNiimbotPrinter(): Pair<String?, String?> {
        return Pair(
            prefs.getString(KEY_NIIMBOT_NAME, null),
            prefs.getString(KEY_NIIMBOT_MAC, null)
        )
    }

    /**
     * The constant names are the stored strings. Renaming or removing a constant makes any value
     * already stored fall back to the getter's default.
     */
    enum class ThemeMode { SYSTEM, LIGHT, DARK }
    enum class PaperSize { MM_58, MM_80 }
    enum class ButtonAction { SCAN, UNIVERSAL_SCAN, NONE }
    enum class ScannerTone { BEEP, LASER, NOKIA, RETRO, CASHIER, NONE }

    fun setThemeMode(mode: ThemeMode) {
        prefs.edit { putString(KEY_THEME_MODE, mode.name) }
    }

    fun getThemeMode(): ThemeMode {
        val name = prefs.getString(KEY_THEME_MODE, ThemeMode.SYSTEM.name)
        // The getString default keeps name non-null when the key is missing. An unknown stored
        // name, such as "AUTO", makes valueOf throw, and the catch returns SYSTEM.
        return try { ThemeMode.valueOf(name!!) } catch (e: Exception) { ThemeMode.SYSTEM }
    }

    fun setPaperSize(size: PaperSize) {
        prefs.edit { putString(KEY_PAPER_SIZE, size.name) }
    }

    fun getPaperSize(): PaperSize {
        val name = prefs.getString(KEY_PAPER_SIZE, PaperSize.MM_80.name)
        // Falls back to MM_80 both when the key is unset and when the stored name is unrecognised.
        return try { PaperSize.valueOf(name!!) } catch (e: Exception) { PaperSize.MM_80 }
    }

    fun setDeveloperMode(enabled: Boolean) {
        prefs.edit { putBoolean(KEY_DEVELOPER_MODE, enabled) }
    }

    fun isDeveloperMode(): Boolean {
        return prefs.getBoolean(KEY_DEVELOPER_MODE, false)
    }

    fun setPhysicalButtonsEnabled(enabled: Boolean) {
        prefs.edit { putBoolean(KEY_PHYSICAL_BUTTONS_ENABLED, enabled) }
    }

    fun isPhysicalButtonsEnabled(): Boolean {
        return prefs.getBoolean(KEY_PHYSICAL_BUTTONS_ENABLED, false)
    }

    fun setLeftButtonAction(action: ButtonAction) {
        prefs.edit { putString(KEY_LEFT_BUTTON_ACTION, action.name) }
    }

    fun getLeftButtonAction(): ButtonAction {
        val name = prefs.getString(KEY_LEFT_BUTTON_ACTION, ButtonAction.SCAN.name)
        // Both button getters default to SCAN on a missing or unknown value.
        return try { ButtonAction.valueOf(name!!) } catch (e: Exception) { ButtonAction.SCAN }
    }

    fun setRightButtonAction(action: ButtonAction) {
        prefs.edit { putString(KEY_RIGHT_BUTTON_ACTION, action.name) }
    }

    fun getRightButtonAction(): ButtonAction {
        val name = prefs.getString(KEY_RIGHT_BUTTON_ACTION, ButtonAction.SCAN.name)
        return try { ButtonAction.valueOf(name!!) } catch (e: Exception) { ButtonAction.SCAN }
    }

    fun setShowIdsEnabled(enabled: Boolean) {
        prefs.edit { putBoolean(KEY_SHOW_IDS, enabled) }
    }

    fun isShowIdsEnabled(): Boolean {
        return prefs.getBoolean(KEY_SHOW_IDS, false)
    }
    
    fun setNiimbotLabelType(type: Int) {
        prefs.edit { putInt(KEY_NIIMBOT_LABEL_TYPE, type) }
    }
    
    fun getNiimbotLabelType(): Int {
        // Stored as a raw int with no check on its range.
        return prefs.getInt(KEY_NIIMBOT_LABEL_TYPE, 1) // Default to 1
    }

    fun setScannerTone(tone: ScannerTone) {
        prefs.edit { putString(KEY_SCANNER_TONE, tone.name) }
    }

    fun getScannerTone(): ScannerTone {
        val name = prefs.getString(KEY_SCANNER_TONE, ScannerTone.BEEP.name)
        return try { ScannerTone.valueOf(name!!) } catch (e: Exception) { ScannerTone.BEEP }
    }

    fun setScannerVolume(volume: Float) {
        prefs.edit { putFloat(KEY_SCANNER_VOLUME, volume) }
    }

    fun getScannerVolume(): Float {
        // Returns the float exactly as saved, with no clamping, and 1.0f if it was never set.
        return prefs.getFloat(KEY_SCANNER_VOLUME, 1.0f)
    }

    fun saveSession(user: UserSession) {
        // Sets logged_in to true in the same edit as the user fields, so isLoggedIn and the stored
        // details change together.
        prefs.edit {
            putBoolean(KEY_IS_LOGGED_IN, true)
            putInt(KEY_USER_ID, user.user_id)
            putString(KEY_USER_NAME, user.username)
            putString(KEY_NAME, user.name)
            putInt(KEY_LOCATION, user.location)
            putBoolean(KEY_IS_ADMIN, user.is_admin)
            putBoolean(KEY_COMPANY, user.company)
            putInt(KEY_USER_RIGHTS, user.user_rights)
            putInt(KEY_WAREHOUSE, user.warehouse)
        }
    }

    /**
     * Retrieves all stored user details.
     */
    fun getUserDetails(): UserSession {
        // After clearSession, or before any login, this returns ids of 0, empty strings and
        // logged_in false, not null. The elvis operators keep both name fields non-null.
        return UserSession(
            user_id = prefs.getInt(KEY_USER_ID, 0),
            username = prefs.getString(KEY_USER_NAME, "") ?: "",
            name = prefs.getString(KEY_NAME, "") ?: "",
            location = prefs.getInt(KEY_LOCATION, 0),
            logged_in = prefs.getBoolean(KEY_IS_LOGGED_IN, false),
            is_admin = prefs.getBoolean(KEY_IS_ADMIN, false),
            company = prefs.getBoolean(KEY_COMPANY, false),
            user_rights = prefs.getInt(KEY_USER_RIGHTS, 0),
            warehouse = prefs.getInt(KEY_WAREHOUSE, 0)
        )
    }

    /**
     * Checks only the flag and does not look at whether the user fields are present.
     */
    fun isLoggedIn(): Boolean = prefs.getBoolean(KEY_IS_LOGGED_IN, false)

    fun clearSession() {
        // Removes exactly the nine keys that saveSession writes.
        prefs.edit {
            remove(KEY_IS_LOGGED_IN)
            remove(KEY_USER_ID)
            remove(KEY_USER_NAME)
            remove(KEY_NAME)
            remove(KEY_LOCATION)
            remove(KEY_IS_ADMIN)
            remove(KEY_COMPANY)
            remove(KEY_USER_RIGHTS)
            remove(KEY_WAREHOUSE)
        }
    }

    /**
     * These strings are the names saved on disk. Changing one leaves the value stored under the
     * old name unreachable.
     */
    companion object {
        private const val KEY_IS_LOGGED_IN = "logged_in"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "username"
        private const val KEY_NAME = "name"
        private const val KEY_LOCATION = "location"
        private const val KEY_IS_ADMIN = "is_admin"
        private const val KEY_COMPANY = "company"
        private const val KEY_USER_RIGHTS = "user_rights"
        private const val KEY_WAREHOUSE = "warehouse"
        private const val KEY_PRINTER_NAME = "printer_name"
        private const val KEY_PRINTER_MAC = "printer_mac"
        private const val KEY_NIIMBOT_NAME = "niimbot_name"
        private const val KEY_NIIMBOT_MAC = "niimbot_mac"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_PAPER_SIZE = "paper_size"
        private const val KEY_DEVELOPER_MODE = "developer_mode"
        private const val KEY_PHYSICAL_BUTTONS_ENABLED = "physical_buttons_enabled"
        private const val KEY_LEFT_BUTTON_ACTION = "left_button_action"
        private const val KEY_RIGHT_BUTTON_ACTION = "right_button_action"
        private const val KEY_SHOW_IDS = "show_ids"
        private const val KEY_NIIMBOT_LABEL_TYPE = "niimbot_label_type"
        private const val KEY_SCANNER_TONE = "scanner_tone"
        private const val KEY_SCANNER_VOLUME = "scanner_volume"
    }
}
