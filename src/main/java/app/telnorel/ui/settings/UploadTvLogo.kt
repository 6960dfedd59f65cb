/*
 * Uploads an image chosen by Uri as the TV logo, reporting each stage by toast; on success the
 * returned path is stored in the caller's state, on failure the error is logged and shown.
 */
package app.telnorel.ui.settings

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.MutableState

import app.telnorel.container
import app.telnorel.data.GymRepository
import app.telnorel.data.friendly

internal suspend fun uploadTvLogo(
    context: Context,
    uri: Uri,
    repo: GymRepository,
    logoPath: MutableState<String?>,
) {
    context.toast("Uploading logo…")
    val png = context.logoPng(uri)
    // Null from logoPng means the image couldn't be read, so nothing is uploaded.
    if (png == null) {
        context.toast("Couldn't read that image")
    } else {
        runCatching { repo.uploadLogo(png) }
            .onSuccess { path ->
                logoPath.value = path
                context.toast("Logo updated on your TV screens")
                context.container.session.refresh()
            }
            .onFailure {
                Log.w("TvSettings", "logo upload failed", it)
                context.toast(it.friendly())
            }
    }
}
