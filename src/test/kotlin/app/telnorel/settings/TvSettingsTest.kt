/*
 * Exercises the TV display screen: the short code and full link, making a new link key, uploading
 * a logo through the photo picker, saving the playlist, rotation, ticker, avatars and colour, the
 * rule that an enabled ticker needs text, and clearing an emergency notice. Each test acts through
 * Compose and then reads the gym and TV settings back through the repository. Controls with no
 * text are found by their semantics: the rotation slider by its progress range, and the colour
 * swatches by having a click action and nothing else.
 */
package app.telnorel.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.telnorel.Accounts
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class TvSettingsTest : SettingsTest() {
    private val repo get() = app.container.gym

    @Test
    fun showsTheLinkMakesANewOneAndUploadsALogo() {
        val scenario = openFromMore("TV display")
        // The short form of the link shows the gym's TV code.
        waitFor("tvhost.example/IRTM")
        val oldUrl = "https://www.tvhost.example/tv/iron-temple?k=tvkey-iron-temple-8f3a2c"
        waitFor(oldUrl)
        // The first button asks for confirmation, and New link confirms it.
        node("Get a new TV link").performScrollTo().performClick()
        node("New link").performClick()
        toastSays("New link ready")
        val gym = runBlocking { repo.gym() }
        // The key must differ from the seeded one; the screen must then show the new key and code,
        // and the old link must be gone.
        assertTrue(gym.tvDisplayKey != "tvkey-iron-temple-8f3a2c")
        waitFor("https://www.tvhost.example/tv/iron-temple?k=${gym.tvDisplayKey}")
        waitFor("tvhost.example/${gym.tvCode}")
        node(oldUrl).assertDoesNotExist()

        // The photo picker hands a picked PNG back to the screen's launcher.
        val png = File(app.cacheDir, "logo.png").also { ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", it) }
        // The PNG written just above gives the upload real image data to read.
        node("Upload logo").performScrollTo().performClick()
        scenario.onActivity { a: Activity ->
            val picker = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        toastSays("Logo updated on your TV screens")
        waitFor("Change logo")
        compose.onNodeWithContentDescription("Gym logo").assertExists()
        // The stored logo path sits under the gym id with a logo- prefix.
        assertTrue(runBlocking { repo.gym() }.logoPath!!.startsWith("g-iron-temple/logo-"))
    }

    @Test
    fun savesPlaylistRotationTickerPhotosAndColour() {
        openFromMore("TV display")
        // Clicking Motivation adds it to the playlist, at the end as the assertion shows.
        waitFor("Motivation").performScrollTo().performClick()
        // The slider is the only node with a progress range; SetProgress moves it to 30, which is
        // stored as rotateSeconds 30.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        val switches = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))
        // Switches are matched by role because they carry no text of their own.
        switches[0].performScrollTo().performClick()
        node("Message").performScrollTo().performTextReplacement("Protein bar now open")
        // The colour swatches: clickable, with no text, description or role. The third is Blue.
        compose.onAllNodes(hasClickAction() and SemanticsMatcher("swatch") {
            listOf(SemanticsProperties.Text, SemanticsProperties.ContentDescription, SemanticsProperties.Role).none { k -> k in it.config }
        })[2].performScrollTo().performClick()
        node("Save & update TV").performScrollTo().performClick()
        toastSays("Saved — your TV updates in a few seconds")

        val tv = runBlocking { repo.tvSettings() }
        assertEquals(listOf("arena", "inside", "streak", "birthdays", "motivation"), tv.playlist)
        assertEquals(30, tv.rotateSeconds)
        assertEquals(true to "Protein bar now open", tv.tickerEnabled to tv.tickerText)
        assertEquals(false, tv.showAvatars)
        assertEquals("#3B82F6", runBlocking { repo.gym() }.brandColors.primary)
        // The saved colour must also reach the session's current gym, which can happen after the
        // save returns, hence the wait.
        compose.waitUntil(5_000) { app.container.session.currentGym?.brandColors?.primary == "#3B82F6" }
    }

    @Test
    fun theTickerCannotBeSavedOnWithoutText() {
        openFromMore("TV display")
        // With the ticker on, clearing its message must disable saving; typing text enables it
        // again.
        waitFor("Message").performScrollTo().performTextClearance()
        node("Save & update TV").performScrollTo().assertIsNotEnabled()
        node("Message").performTextInput("Open till 10")
        node("Save & update TV").assertIsEnabled()
    }

    @Test
    fun clearRemovesTheEmergencyNotice() {
        launch(Accounts.owner)
        waitFor("More").performClick()
        // The broadcast with tvBanner is sent straight through the repository after sign-in, so
        // the notice exists before the TV screen opens.
        runBlocking { repo.sendEmail("broadcast", segment = "all", subject = "Closed today for repairs", body = "Sorry!", tvBanner = true) }
        waitFor("TV display").performScrollTo().performClick()
        waitFor("Closed today for repairs")
        node("Clear").performScrollTo().performClick()
        toastSays("Notice removed")
        // Waits for the notice heading to go before checking that the stored banner text is null.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Emergency notice showing").fetchSemanticsNodes().isEmpty() }
        assertNull(runBlocking { repo.tvSettings() }.bannerText)
    }
}
