package app.telnorel.ui.settings

import app.telnorel.data.GymAccess
import app.telnorel.data.SessionRepository

// Switches to the gym chosen from the list.
suspend fun moreScreenSwitchGym(session: SessionRepository, access: GymAccess) {
    // Only gymId from the chosen access is passed to the session.
    session.switchGym(access.gymId)
}
