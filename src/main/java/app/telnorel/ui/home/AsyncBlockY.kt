package app.telnorel.ui.home

import kotlinx.coroutines.CoroutineScope

class AsyncBlockY(private val block: suspend () -> Any?) : suspend (CoroutineScope) -> Any? {
    /**
     * The scope argument is ignored; block runs in the calling coroutine and its result is returned.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = block()
}
