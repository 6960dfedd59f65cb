package app.telnorel.ui.messaging

import androidx.compose.runtime.MutableState

import app.telnorel.data.Template

/**
 * Same effect as EmailTemplateRowSelect: stores the given template as the selection.
 */
internal class EmailTemplateRadioSelect(
    private val template: Template,
    private val selection: MutableState<Template?>
) : () -> Unit {
    override fun invoke() {
        selection.value = template
    }
}
