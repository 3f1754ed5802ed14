package ru.ralvovia.android

/**
 * Один экран в стеке навигации.
 */
data class Screen(
    val depth: Int,
    val title: String,
    val id: String = "",
    val parentId: String = "",
) {
    /** Names the screen's saved state: one per depth, parent and id. */
    val key get() = "$depth/$parentId/$id"
}
