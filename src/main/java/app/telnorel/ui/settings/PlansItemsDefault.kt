package app.telnorel.ui.settings

// Default contentType for items() in the plans list: null for every item.
object PlansItemsDefault : (Any?) -> Nothing? {
    /**
     * A null type for every item means no plan rows are told apart by content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
