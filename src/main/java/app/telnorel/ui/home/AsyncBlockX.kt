package app.telnorel.ui.home

import kotlinx.coroutines.CoroutineScope

class AsyncBlockX(private val a: suspend () -> Any?) : suspend (CoroutineScope) -> Any? {
    /**
     * The scope argument is ignored; a runs in the calling coroutine and its result is returned.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = a()
}
