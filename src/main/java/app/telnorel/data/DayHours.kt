package app.telnorel.data

import kotlinx.serialization.Serializable

@Serializable
data class DayHours(
    val open: String,
    val close: String,
    /** Open periods of the day, or null when only [open]/[close] apply. */
    val slots: List<HourSlot>? = null,
) {
    /** Returns the list of active HourSlots for a day. Falls back to [open]/[close] if there are no slots. */
    val allSlots: List<HourSlot> get() {
        // An empty list falls back like null, so the result is never empty.
        if (slots != null) return slots.ifEmpty { listOf(HourSlot(open, close)) }
        return listOf(HourSlot(open, close))
    }

    companion object {
        /** Builds a DayHours from a list of slots, storing them all; returns null for an empty list. */
        fun of(slots: List<HourSlot>): DayHours? {
            if (slots.isEmpty()) return null
            // Open and close are taken from the first and last slot, in list order.
            return DayHours(
                open = slots.first().open,
                close = slots.last().close,
                slots = slots
            )
        }
    }
}
