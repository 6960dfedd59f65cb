package app.telnorel

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.telnorel.ui.AppRoot
import app.telnorel.ui.theme.GymTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch may name the tab to open ("alerts").
        val openTab = intent.getStringExtra("open_tab")
        setContent { GymTheme { AppRoot(openTab) } }
    }
}
