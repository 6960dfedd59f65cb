package app.telnorel.ui.home

/** Returns null for every item. */
object AlertItemNoKey : (Any?) -> Nothing? {
    /**
     * Accepts any argument, including null, and never reads it.
     */
    override fun invoke(item: Any?): Nothing? = null
}
