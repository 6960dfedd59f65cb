/*
 * Follows a signed-out visitor from the sign-in screen's explainer link to the enquiry form, fills
 * each field, sends the form and waits for the thank-you message.
 */
package app.telnorel.auth

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.telnorel.AppTest
import org.junit.Test

class OnboardingTest : AppTest() {
    /** J6: the explainer leads on to the enquiry form, which is sent to sales-lead. */
    @Test
    fun explainerLeadsToTheEnquiryWhichIsSent() {
        launch()
        // performScrollTo brings the node into the visible area first, because a click at an
        // off-screen position would miss it.
        waitFor("How TelnoRel works").performScrollTo().performClick()
        waitFor("Who needs you today")
        node("Set up my gym").performScrollTo().performClick()
        waitFor("Set up your gym")
        node("Your name").performTextInput("Asha Rao")
        node("Gym name").performTextInput("Flex Studio")
        node("City").performTextInput("Pune")
        node("Phone").performTextInput("9876543210")
        node("Email").performTextInput("asha@flexstudio.test")
        node("Send").performScrollTo().performClick()
        // Matched as part of a text, so any words after this phrase don't stop the match.
        waitFor("Thanks! We've got your details", substring = true)
    }
}
