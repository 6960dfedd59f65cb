package app.telnorel.core

object Brand {
    /** The short TV address typed with a remote: the TV host and the gym's TV code. */
    fun tvShortLink(code: String): String = "tvhost.example/$code"
}
