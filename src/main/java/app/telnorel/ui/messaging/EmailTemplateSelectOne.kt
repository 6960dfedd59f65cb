package app.telnorel.ui.messaging

import androidx.compose.runtime.MutableState

import app.telnorel.data.Template

// Selects the given template when clicked.
internal class EmailTemplateSelectOne(
    private val t: Template,
    private val template: MutableState<Template?>
) : () -> Unit {
    /**
     * Replaces any earlier choice; clicking the current template again changes nothing.
     */
    override fun invoke() {
        template.value = t
    }
}
