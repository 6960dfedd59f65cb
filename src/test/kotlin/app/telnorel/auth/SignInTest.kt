package app.telnorel.auth

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.telnorel.Accounts
import app.telnorel.AppTest
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun ownerSignsInToToday() {
        launch()
        waitFor("Email").performTextInput(Accounts.owner.first)
        node("Password").performTextInput(Accounts.owner.second)
        node("Sign in").performClick()
        waitFor("Iron Temple")
        waitFor("Checked in today")
    }

    @Test
    fun wrongPasswordShowsTheBackendsError() {
        launch()
        waitFor("Email").performTextInput(Accounts.owner.first)
        node("Password").performTextInput("not-the-password")
        node("Sign in").performClick()
        waitFor("Invalid login credentials")
        waitFor("Sign in")
    }
}
