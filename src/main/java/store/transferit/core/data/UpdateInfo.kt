package store.transferit.core.data

/**
 * The newest published app version; versionCode is compared with the installed one.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val releaseNotes: String? = null,
    val apkUrl: String
)
