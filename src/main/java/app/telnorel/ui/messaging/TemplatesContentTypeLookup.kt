/*
 * Turns a per-template content-type function into an index lookup over the given list; bad indexes
 * throw.
 */
package app.telnorel.ui.messaging

import app.telnorel.data.Template

class TemplatesContentTypeLookup(
    private val contentType: (Template) -> Any?,
    private val items: List<Template>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
