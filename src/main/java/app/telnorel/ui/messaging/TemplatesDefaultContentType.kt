package app.telnorel.ui.messaging

/**
 * Returns null for every item, so items get no explicit content type.
 */
object TemplatesDefaultContentType : (Any) -> Void? {
    override fun invoke(item: Any): Void? = null
}
