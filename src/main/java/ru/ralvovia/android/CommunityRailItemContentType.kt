package ru.ralvovia.android

/**
 * Turns a per-item content type function into the index-based lambda lazy lists take.
 */
class CommunityRailItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
