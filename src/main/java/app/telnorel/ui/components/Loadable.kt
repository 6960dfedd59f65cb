package app.telnorel.ui.components

/** Asynchronously loaded value with its error message, loading flag and a way to load it again. */
class Loadable<T>(
    val value: T?,
    val error: String?,
    val loading: Boolean,
    val reload: () -> Unit
)
