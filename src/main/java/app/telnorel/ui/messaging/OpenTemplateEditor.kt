/*
 * A reusable click callback that opens the editor by storing its template in the shared editing
 * state.
 */
package app.telnorel.ui.messaging

import androidx.compose.runtime.MutableState

import app.telnorel.data.Template

internal class OpenTemplateEditor(
    private val template: Template,
    private val editing: MutableState<Template?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = template
    }
}
