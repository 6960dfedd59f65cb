package app.telnorel.ui.settings

import androidx.compose.runtime.MutableState
import app.telnorel.data.Plan

// Opens the editor on the tapped plan.
class PlanSelectAction(private val plan: Plan, private val editing: MutableState<Plan?>) : () -> Unit {
    /**
     * A non-null plan opens the editor. Setting it back to null closes it.
     */
    override fun invoke() { editing.value = plan }
}
