/*
 * Renders one row of a lazy template list from the template at the given index. The row shows the
 * template's name, a marketing tag when flagged, and up to two lines of muted body text. Tapping
 * the row passes that template and the shared editing state to OpenTemplateEditor.
 */
package app.telnorel.ui.messaging

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.telnorel.data.Template
import app.telnorel.ui.theme.GymColors

class TemplatesItemContent(private val items: List<Template>, private val editingState: MutableState<Template?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val t = items[index]
        Column(
            Modifier.fillMaxWidth()
                .clickable(onClick = OpenTemplateEditor(t, editingState))
                .padding(16.dp)
        ) {
            // A template named Welcome with marketing set shows as "Welcome · marketing";
            // otherwise only the bare name is shown.
            Text(t.name + if (t.marketing) " · marketing" else "", fontWeight = FontWeight.SemiBold)
            Text(
                t.body,
                color = GymColors.muted,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
