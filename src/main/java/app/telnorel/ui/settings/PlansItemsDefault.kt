package app.telnorel.ui.settings

// contentType por defecto de items() en la lista de planes: null para todo ítem.
object PlansItemsDefault : (Any?) -> Nothing? {
    /**
     * A null type for every item means no plan rows are told apart by content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
