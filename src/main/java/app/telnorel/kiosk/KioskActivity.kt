package app.telnorel.kiosk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import app.telnorel.container
import app.telnorel.ui.theme.GymTheme
import kotlinx.coroutines.launch

/** The front-desk kiosk; kiosk mode stays on while it runs and ends when the user exits with the PIN. */
class KioskActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = container.prefs
        lifecycleScope.launch { prefs.setKioskActive(true) }
        setContent {
            GymTheme {
                KioskScreen(onExit = {
                    lifecycleScope.launch {
                        prefs.setKioskActive(false)
                        finish()
                    }
                })
            }
        }
    }
}
