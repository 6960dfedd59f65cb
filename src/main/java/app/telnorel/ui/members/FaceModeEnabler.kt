package app.telnorel.ui.members

import android.content.Context
import android.widget.Toast
import app.telnorel.AppContainer
import app.telnorel.data.friendly
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Switch checkin_mode to qr_face (QR keeps working), then refresh the session.
// Shows a short toast on success and the friendly error message on failure.
internal suspend fun enableFaceMode(container: AppContainer, context: Context) {
    runCatching {
        container.gym.updateGym(
            buildJsonObject {
                put("checkin_mode", "qr_face")
            }
        )
        // Runs only after updateGym succeeds; if refresh throws, the mode is already switched but
        // the error toast still shows.
        container.session.refresh()
    }.onSuccess {
        Toast.makeText(context, "Face check-in on (QR still works)", Toast.LENGTH_SHORT).show()
    }.onFailure {
        // Failures from either call end up here.
        Toast.makeText(context, friendly(it), Toast.LENGTH_LONG).show()
    }
}
