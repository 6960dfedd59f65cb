package app.telnorel.ui.messaging

internal class WinBackItemKey<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The cast is unchecked, so an element of the wrong type fails inside key, not here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any = key(items[index] as T)
}
