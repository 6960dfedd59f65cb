package app.telnorel.ui.home

/** Maps a list index to the content type of the item at that index. */
class AlertItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * An index outside items throws; contentType receives the item, never the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
