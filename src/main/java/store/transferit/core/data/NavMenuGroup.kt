/*
 * A named navigation menu section holding its ordered list of menu entries.
 */
package store.transferit.core.data

data class NavMenuGroup(
    val group: String,
    val items: List<NavMenuItem>
)
