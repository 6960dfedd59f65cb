package app.telnorel.ui.messaging

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.telnorel.data.GymRepository
import app.telnorel.data.Template
import app.telnorel.data.friendly
import app.telnorel.ui.components.Loadable

// Saves the edited template (a blank subject is stored as null). On success the editor is closed and the
// list reloaded; on failure a toast shows the error.
internal suspend fun saveTemplateAction(
    repo: GymRepository,
    t: Template,
    nameState: MutableState<String>,
    subjectState: MutableState<String>,
    bodyState: MutableState<String>,
    templates: Loadable<List<Template>>,
    editingState: MutableState<Template?>,
    context: Context
) {
    // Any exception from the save lands in onFailure, so the caller never sees it thrown.
    runCatching {
        repo.saveTemplate(
            t.copy(
                name = nameState.value,
                subject = subjectState.value.ifBlank { null },
                body = bodyState.value
            )
        )
    }.onSuccess {
        // The editor closes only after a successful save, so on failure the typed name, subject
        // and body stay in place.
        editingState.value = null
        templates.reload()
    }.onFailure {
        // The error shows as a short toast.
        Toast.makeText(context, friendly(it), Toast.LENGTH_SHORT).show()
    }
}
