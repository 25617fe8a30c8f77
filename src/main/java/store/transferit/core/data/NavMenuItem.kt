/*
 * One navigation menu entry with a numeric id and title; enabled defaults to true when omitted.
 */
package store.transferit.core.data

data class NavMenuItem(
    val id: Double,
    val title: String,
    val enabled: Boolean = true
)
