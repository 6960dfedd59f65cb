package app.telnorel.ui.messaging

/**
 * Returns null for every index, so items get no explicit key.
 */
object TemplatesDefaultKey : (Any) -> Void? {
    override fun invoke(index: Any): Void? = null
}
