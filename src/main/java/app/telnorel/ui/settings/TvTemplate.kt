package app.telnorel.ui.settings

import androidx.compose.ui.graphics.vector.ImageVector

/** A TV template with its key, title, what it shows and its icon. */
data class TvTemplate(
    val key: String,
    val title: String,
    val shows: String,
    val icon: ImageVector,
)
