package app.telnorel.ui.home

class AlertItemKey(private val key: (Any?) -> Any?, private val items: List<Any>) :
    (Int) -> Any? {
    /**
     * index must be a valid index into items or this throws; key receives the item, never the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
