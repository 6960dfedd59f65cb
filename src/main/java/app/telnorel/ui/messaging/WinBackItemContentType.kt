/*
 * Maps a list index to a content type by casting the item there to T.
 */
package app.telnorel.ui.messaging

internal class WinBackItemContentType<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T?>,
) : (Int) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any? = contentType(items[index] as T)
}
