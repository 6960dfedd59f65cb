/*
 * Drives the messaging screens end to end through the Compose test rule: message templates, the
 * WhatsApp queue, email to picked members, broadcasts and win-back, each opened from its own entry
 * point. Each test acts on the UI and then reads the stored result back through the gym repository
 * with runBlocking, so it checks both what the screen shows and what was saved. Long timeouts
 * cover lists that load after the screen appears, and the inherited helpers sign the owner in and
 * check toasts.
 */
package app.telnorel.messaging

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import app.telnorel.Accounts
import app.telnorel.settings.SettingsTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Messaging from the tabs and More, on the settings tests' tall screen with toasts from any thread. */
class MessagingTest : SettingsTest() {
    /**
     * A getter, so the repository is looked up on each use rather than once when the test object
     * is built.
     */
    private val repo get() = app.container.gym

    /** Scrolls the list to [text], waiting for it to load. */
    private fun scrollTo(text: String) = compose.waitUntil(15_000) {
        // performScrollToNode throws while no matching item is in the list yet, so runCatching
        // turns each failure into another try until the 15-second limit; the first scrollable node
        // in the tree is the one scrolled.
        runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    @Test
    fun templatesAreListedCreatedAndEdited() {
        // The seeded template must show before the add button is used, which proves the list has
        // loaded.
        openFromMore("Message templates")
        waitFor("Happy birthday (WhatsApp)")
        compose.onNodeWithContentDescription("New template").performClick()
        // Picking Email leads to a form with both Subject and Message fields.
        waitFor("Email").performClick()
        node("Name").performTextInput("Class update")
        // Placeholders in braces are typed literally, and the final assertions expect them stored
        // unexpanded.
        node("Subject").performTextInput("New classes at {gym}")
        node("Message").performTextInput("Hi {name}, yoga starts Monday.")
        node("Save").performClick()
        // The form's title disappearing marks that the save finished and the form closed.
        gone("New template")
        // The new template may sit below the visible part of the list, so the list is scrolled
        // before the click.
        scrollTo("Class update")
        waitFor("Class update").performClick()
        waitFor("Edit template")
        // Replacement overwrites the whole message rather than appending to it.
        node("Message").performTextReplacement("Hi {name}, yoga moves to Tuesday.")
        node("Save").performClick()
        gone("Edit template")
        waitFor("Hi {name}, yoga moves to Tuesday.")
        // single fails if there is no email template with this name or more than one, so an edit
        // that added a copy instead of updating would fail here.
        val saved = runBlocking { repo.templates("email") }.single { it.name == "Class update" }
        assertEquals("New classes at {gym}", saved.subject)
        assertEquals("Hi {name}, yoga moves to Tuesday.", saved.body)
    }

    @Test
    fun whatsAppQueueOpensEachChatWithTheSuggestedTemplate() {
        // This queue is reached from a card on the home screen rather than from More.
        launch(Accounts.owner)
        waitFor("Checked in today")
        scrollTo("Send all on WhatsApp")
        node("Send all on WhatsApp").performClick()
        // The queue opens on its first member with the suggested text, with the name and gym
        // already filled in.
        waitFor("Hi Deepak Kumar, we miss you at Iron Temple! Come back for a workout this week.")
        node("Open WhatsApp").performClick()
        // Robolectric records the started intent instead of opening another app, so the test reads
        // its data host to check it is a WhatsApp chat link.
        assertEquals("wa.me", shadowOf(app).nextStartedActivity.data!!.host)
        // The opened_chat record may be written after the click returns, so the test polls for it
        // instead of asserting once.
        compose.waitUntil(15_000) {
            runBlocking { repo.messages("m-inactive") }.any { it.channel == "whatsapp" && it.status == "opened_chat" }
        }
        // Skip advances to the next member, whose message is matched by prefix only.
        node("Skip").performScrollTo().performClick()
        waitFor("Hi Farhan Ali, we miss you at Iron Temple!", substring = true)
        // Finish closes the queue and returns to the home screen.
        node("Finish").performScrollTo().performClick()
        waitFor("Checked in today")
    }

    @Test
    fun emailToSelectedMembersSendsTheTemplateAndSkipsOneWithNoEmail() {
        launch(Accounts.owner)
        waitFor("Checked in today")
        node("Members").performClick()
        // A long press starts selection mode; after that, a plain click adds a member to the
        // selection.
        waitFor("Arjun Mehta").performTouchInput { longClick() }
        scrollTo("Suresh Patel")
        node("Suresh Patel").performClick()
        compose.onNodeWithContentDescription("Email selected").performClick()
        // The sheet's title counts both picked members, including the one with no email.
        waitFor("Email 2 members")
        waitFor("Happy birthday").performClick()
        node("Send").performClick()
        // Two were picked but one send is counted; the member skipped for having no email is
        // reported in this toast as unsubscribed.
        toastSays("Sent 1, 1 unsubscribed")
        // The stored message keeps the template's kind, and its subject has the gym name filled
        // in.
        assertTrue(runBlocking { repo.messages("m-active-1") }.any { it.kind == "birthday" && it.subject == "Happy birthday from Iron Temple!" })
    }

    @Test
    fun broadcastToASegmentSetsTheTvNotice() {
        openFromMore("Broadcast")
        // The toast check below expects this segment to reach exactly one member.
        waitFor("Expiring").performClick()
        node("Subject").performTextInput("Renew this week")
        // {name} is filled in for each recipient, as the stored body checked below shows.
        node("Message").performTextInput("Hi {name}, renew before the weekend.")
        // Ticking this is what makes the broadcast also set the TV banner; the subject becomes the
        // banner text.
        node("Also show as a notice on the gym TV").performScrollTo().performClick()
        node("Send").performScrollTo().performClick()
        toastSays("Sent to 1")
        assertEquals("Renew this week", runBlocking { repo.tvSettings() }.bannerText)
        assertTrue(runBlocking { repo.messages("m-expiring") }.any { it.kind == "broadcast" && it.body == "Hi Sneha Iyer, renew before the weekend." })
    }

    @Test
    fun winBackEmailsTheTickedMembersOnce() {
        launch(Accounts.owner)
        // Opens the win-back list from the home screen's inactive card.
        waitFor("Inactive 2+ days").performClick()
        waitFor("Not coming for 3+ days")
        waitFor("Hi Deepak Kumar, we haven't seen you in a while.", substring = true)
        node("Email 1 member").performClick()
        toastSays("Sent 1")
        // Reopened, the list offers no one to email, because the member emailed a moment ago is no
        // longer ticked.
        waitFor("Inactive 2+ days").performClick()
        waitFor("Email 0 members")
        // Even with All chosen the count stays at zero; waitForIdle lets the count update before
        // the check.
        node("All").performClick()
        compose.waitForIdle()
        node("Email 0 members").assertExists()
    }
}
