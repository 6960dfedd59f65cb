/*
 * A function object that returns null for any item passed in.
 */
package app.telnorel.ui.messaging

internal object WinBackNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
