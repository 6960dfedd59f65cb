package app.telnorel.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import app.telnorel.data.friendly
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.KProperty

/** Asynchronously loaded value with its error message, loading flag and a way to load it again. */
class Loadable<out T>(
    val value: T?,
    val error: String?,
    val loading: Boolean,
    val reload: () -> Unit
) {
    /** `val x by rememberLoadable { … }` reads the value, null until it has loaded. */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = value
}

/**
 * Runs [load] when first shown, again whenever one of [keys] changes (starting empty) and on
 * [Loadable.reload] (keeping the old value while it runs).
 */
@Composable
fun <T> rememberLoadable(vararg keys: Any?, load: suspend () -> T): Loadable<T> {
    val latest by rememberUpdatedState(load)
    var value by remember(*keys) { mutableStateOf<T?>(null) }
    var error by remember(*keys) { mutableStateOf<String?>(null) }
    var loading by remember(*keys) { mutableStateOf(true) }
    var attempt by remember(*keys) { mutableIntStateOf(0) }
    LaunchedEffect(*keys, attempt) {
        loading = true
        try {
            value = latest()
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = friendly(e)
        }
        loading = false
    }
    return Loadable(value, error, loading) { attempt++ }
}
