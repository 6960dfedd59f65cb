package app.telnorel.settings

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.test.core.app.ActivityScenario
import app.telnorel.Accounts
import app.telnorel.AppTest
import app.telnorel.MainActivity
import org.junit.After
import org.junit.Before
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Settings tests run on a tall screen, with toasts allowed from any thread. */
@Config(qualifiers = "h2400dp", shadows = [AnyThreadToast::class])
abstract class SettingsTest : AppTest() {
    /** Signs the owner in and opens [item] from the More tab. */
    fun openFromMore(item: String): ActivityScenario<MainActivity> {
        val scenario = launch(Accounts.owner)
        waitFor("More").performClick()
        waitFor(item).performScrollTo().performClick()
        return scenario
    }

    /**
     * The compose test rule runs effects on an unconfined dispatcher, so what a screen does after a
     * backend call (navigating back) runs on the network thread; on a device it is the main thread.
     */
    @Before
    fun anyThreadIsMain() {
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) { Handler(Looper.getMainLooper()).post(runnable) }
            override fun isMainThread() = true
        })
    }

    @After
    fun mainThreadAgain() = ArchTaskExecutor.getInstance().setDelegate(null)
}

/**
 * The compose test rule runs effects on an unconfined dispatcher, so a toast made after a backend
 * call is made on the network thread, which has no Looper (on a device it is the main thread).
 * Such a toast is given the main Looper.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    @RealObject private lateinit var real: Toast

    @Implementation
    protected fun __constructor__(context: Context, looper: Looper?) = Shadow.invokeConstructor(
        Toast::class.java, real, ClassParameter.from(Context::class.java, context),
        ClassParameter.from(Looper::class.java, looper ?: Looper.getMainLooper()),
    )
}
