/*
 * Fetches the gym from the repository and returns it unchanged.
 */
package app.telnorel.ui.members

import app.telnorel.data.Gym
import app.telnorel.data.GymRepository

suspend fun loadGym(repository: GymRepository): Gym = repository.gym()
