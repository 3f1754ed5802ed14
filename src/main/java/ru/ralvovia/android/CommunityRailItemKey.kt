package ru.ralvovia.android

/**
 * Turns a per-item key function into the index-based key lambda lazy lists take.
 */
class CommunityRailItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
