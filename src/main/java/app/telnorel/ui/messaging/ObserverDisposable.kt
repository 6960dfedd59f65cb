/*
 * Wraps a lifecycle observer as a Compose disposable result, so disposing the effect removes that
 * observer from its lifecycle.
 */
package app.telnorel.ui.messaging

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposable(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver) :
    DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
