package app.telnorel.ui.messaging

// Default content type for list items: none.
object EmailItemDefaultContentType : (Any?) -> Any? {
    /**
     * Every item, null included, gets null.
     */
    override fun invoke(item: Any?): Any? = null
}
