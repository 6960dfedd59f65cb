package app.telnorel.kiosk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import androidx.compose.runtime.tooling.CompositionData
import androidx.compose.runtime.tooling.CompositionGroup
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.telnorel.AppTest
import app.telnorel.data.CheckIn
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Kiosk tests: WorkManager in test mode (ScanSyncWorker), the camera allowed, and the kiosk opened
 * from the intent the app starts it with.
 */
abstract class KioskAppTest : AppTest() {
    lateinit var kiosk: ActivityController<KioskActivity>

    // The layout inspector's hook: a composition whose view carries this set adds its slot table
    // to it, so what a screen remembered (the kiosk's controller) can be found there.
    var compositions = mutableSetOf<CompositionData>()

    @Before
    fun testWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun closeWorkManager() {
        WorkManagerTestInitHelper.closeWorkDatabase()
        WorkManagerImpl.setDelegate(null)
    }

    fun signIn(account: Pair<String, String>) = runBlocking {
        app.container.session.signIn(account.first, account.second)
        app.container.session.refresh()
    }

    /** Starts [cls] from [intent] with the inspector's hook on its content, so [remembered] sees its state. */
    fun <A : Activity> start(cls: Class<A>, intent: Intent): ActivityController<A> {
        compositions = mutableSetOf()
        return Robolectric.buildActivity(cls, intent).create().also {
            it.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
                .setTag(androidx.compose.ui.R.id.inspection_slot_table_set, compositions)
            it.start().resume().visible()
        }
    }

    /** A value the last started activity's screen remembered. */
    inline fun <reified T> remembered(): T = compositions.firstNotNullOf { c ->
        c.compositionGroups.firstNotNullOfOrNull { rememberedIn(it, T::class.java) }
    }

    fun <T> rememberedIn(group: CompositionGroup, type: Class<T>): T? =
        group.data.filterIsInstance(type).firstOrNull()
            ?: group.compositionGroups.firstNotNullOfOrNull { rememberedIn(it, type) }

    /** Opens the kiosk (setting [PIN] on its first run) and returns the controller its screen built. */
    fun openKiosk(intent: Intent = Intent(app, KioskActivity::class.java)): KioskController {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val firstRun = !runBlocking { app.container.prefs.hasKioskPin() }
        kiosk = start(KioskActivity::class.java, intent)
        if (firstRun) {
            waitFor("Set a kiosk PIN")
            node("New PIN (4+ digits)").performTextInput(PIN)
            node("OK").performClick()
        }
        waitFor("No camera on this device")
        return remembered()
    }

    /** Taps the result card away, as the member at the desk does, and waits until it has gone. */
    fun dismiss(title: String) { waitFor(title).performClick(); gone(title) }


    fun checkIns(memberId: String): List<CheckIn> =
        runBlocking { app.container.gym.checkIns(memberId, LocalDate.now().minusDays(1), LocalDate.now().plusDays(1)) }

    companion object {
        const val PIN = "2468"
        const val ARJUN = "q.seed-arjun-pass-0001"
        const val RAHUL = "q.seed-rahul-pass-0002"
        const val VIKRAM = "q.seed-vikram-pass-0004"
    }
}
