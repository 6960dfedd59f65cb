/*
 * Suspending, file-private wrapper returning the repository's TV settings unchanged.
 */
package app.telnorel.ui.settings

import app.telnorel.data.GymRepository
import app.telnorel.data.TvSettings

private suspend fun fetchTvSettings(repo: GymRepository): TvSettings = repo.tvSettings()
