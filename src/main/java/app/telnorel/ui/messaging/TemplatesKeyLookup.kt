/*
 * Maps a list index to the key of the template at that index.
 */
package app.telnorel.ui.messaging

import app.telnorel.data.Template

class TemplatesKeyLookup(private val key: (Template) -> Any, private val items: List<Template>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
