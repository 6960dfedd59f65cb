package app.telnorel.ui.messaging

internal class WinBackItemKey<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An element of the wrong type fails inside key, not here.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
