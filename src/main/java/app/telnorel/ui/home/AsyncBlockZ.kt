package app.telnorel.ui.home

import kotlinx.coroutines.CoroutineScope

class AsyncBlockZ(private val c: suspend () -> Any?) : suspend (CoroutineScope) -> Any? {
    /**
     * The scope argument is ignored; c runs in the calling coroutine and its result is returned.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = c()
}
