/*
 * Copies the plan with the edited form values and saves it through the repository inside
 * runCatching. Success clears editing, which closes the editor, and reloads the plans. Any
 * exception shows a short toast and keeps the editor open.
 */
package app.telnorel.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.telnorel.data.GymRepository
import app.telnorel.data.Plan
import app.telnorel.data.friendly
import app.telnorel.ui.components.Loadable

// Saves the edited plan and reloads the list; on success closes the editor.
suspend fun planSave(
    repo: GymRepository, plan: Plan, nameVal: MutableState<String>,
    valueVal: MutableState<String>, unitVal: MutableState<String>,
    priceVal: MutableState<String>, activeVal: MutableState<Boolean>,
    plans: Loadable<List<Plan>>, editing: MutableState<Plan?>, context: Context,
) {
    runCatching {
        repo.savePlan(
            plan.copy(
                name = nameVal.value.trim(),
                durationValue = valueVal.value.toInt(),
                durationUnit = unitVal.value,
                price = priceVal.value.toDouble(),
                active = activeVal.value,
            )
        )
    }.onSuccess {
        editing.value = null
        plans.reload()
    }.onFailure { Toast.makeText(context, friendly(it), Toast.LENGTH_SHORT).show() }
}
