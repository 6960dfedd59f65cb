package app.telnorel.ui.messaging

/**
 * In-memory handoff of the message [targets] and a [suggestedKind] of template between screens.
 */
object Outbox { var targets: List<MessageTarget> = emptyList(); var suggestedKind: String? = null }
