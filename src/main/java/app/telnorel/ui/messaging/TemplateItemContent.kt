/*
 * Renders one row of a lazy list of templates as a radio button, the template name and a preview
 * of its subject. Clicking either the row or the radio writes that template into the shared
 * selection state. Which row is selected is decided by comparing ids. The subject preview is
 * filled in from the first message target and the gym name.
 */
package app.telnorel.ui.messaging

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.telnorel.data.GymAccess
import app.telnorel.data.Template
import app.telnorel.ui.theme.GymColors

internal class TemplateItemContent(
    private val items: List<Template>,
    private val templateState: MutableState<Template?>,
    private val targets: List<MessageTarget>,
    private val gym: GymAccess,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must be a valid position in items, or this line
        // throws.
        val template = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = EmailTemplateRowSelect(template, templateState))
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reading the state inside composition makes the row recompose whenever the selection
            // changes.
            val selectedTemplate = templateState.value
            // Comparing ids keeps the radio on even when the selected object is a different
            // instance of the same template.
            val areEqual = selectedTemplate?.id == template.id
            RadioButton(
                selected = areEqual,
                onClick = EmailTemplateRadioSelect(template, templateState),
            )
            Column(
                modifier = Modifier,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = template.name,
                    fontWeight = FontWeight.SemiBold,
                )
                // A template without a subject is previewed from empty text.
                val subject = template.subject ?: ""
                // The subject preview is filled in for the first target only
                val target = targets.firstOrNull()
                // With no targets, the preview line is omitted.
                if (target != null) {
                    Text(
                        text = fillTemplate(subject, target, gym.name),
                        color = GymColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
