/*
 * Draws one chip per template in a lazy list. Tapping a chip stores its template in a shared
 * MutableState, and every chip reads that state to decide whether it shows as selected, so only
 * one template is selected at a time.
 */
package app.telnorel.ui.messaging

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.telnorel.data.Template

internal fun selectTemplate(t: Template, state: MutableState<Template?>): () -> Unit = {
    state.value = t
}

@Composable
internal fun templateChipLabel(t: Template) = Text(t.label)

internal class WinBackTemplateItem(
    private val items: List<Template>,
    private val templateState: MutableState<Template?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        @Composable
        fun templateChip(t: Template) {
            // Matching is by id, so a different Template object with the same id still counts as
            // selected.
            val selected = templateState.value?.id == t.id
            val onClick = remember(t) { selectTemplate(t, templateState) }
            FilterChip(
                selected = selected,
                onClick = onClick,
                label = { templateChipLabel(t) },
            )
        }
        templateChip(items[index])
    }
}
