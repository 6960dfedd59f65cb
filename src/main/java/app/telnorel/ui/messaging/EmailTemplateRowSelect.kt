/*
 * Invoking it stores this row's template in the shared selection state, replacing any earlier
 * choice.
 */
package app.telnorel.ui.messaging

import androidx.compose.runtime.MutableState

import app.telnorel.data.Template

// Selects the given template when clicked.
internal class EmailTemplateRowSelect(
    private val template: Template,
    private val selection: MutableState<Template?>
) : () -> Unit {
    override fun invoke() {
        selection.value = template
    }
}
