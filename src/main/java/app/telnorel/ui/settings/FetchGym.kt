/*
 * Suspending, file-private wrapper that returns whatever the repository's gym call yields.
 */
package app.telnorel.ui.settings

import app.telnorel.data.Gym
import app.telnorel.data.GymRepository

private suspend fun fetchGym(repo: GymRepository): Gym = repo.gym()
