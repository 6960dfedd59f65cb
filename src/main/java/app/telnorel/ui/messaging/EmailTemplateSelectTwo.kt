package app.telnorel.ui.messaging

import androidx.compose.runtime.MutableState

import app.telnorel.data.Template

/**
 * Same effect as EmailTemplateSelectOne: stores the given template as the selection.
 */
internal class EmailTemplateSelectTwo(
    private val t: Template,
    private val template: MutableState<Template?>
) : () -> Unit {
    override fun invoke() {
        template.value = t
    }
}
