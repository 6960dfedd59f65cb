/*
 * Shows a bottom sheet for renewing one member's plan. On first composition it loads the active
 * plans, preselects the first one and fills the amount field from that plan's price. Picking
 * another plan replaces the amount with that plan's price, and the user may then edit it.
 * Confirming calls the repository's renew in a coroutine and passes the end date and amount from
 * the reply to the caller. The state variables below are shared by the loader, the plan rows, the
 * amount field and the button.
 */
package app.telnorel.ui.members

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.telnorel.container
import app.telnorel.core.Fmt
import app.telnorel.data.GymAccess
import app.telnorel.data.Plan
import app.telnorel.data.friendly
import app.telnorel.ui.theme.GymColors

import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive

/**
 * Renewal bottom sheet: pick a plan (seeds the amount from its price), adjust the amount
 * if needed, then renew. Calls [onRenewed] with the new end date and the renewed amount.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RenewSheet(
    gym: GymAccess,
    memberId: String,
    memberName: String,
    onDismiss: () -> Unit,
    onRenewed: (expiry: String, amount: Double) -> Unit,
) {
    // The repository comes from the app container reached through the current Android context.
    val repo = LocalContext.current.container.gym
    // The scope lives as long as the sheet's composition, so a renew call still running when the
    // sheet leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()

    // These remembered states last across recompositions; amount stays a String so the field can
    // hold partial input such as "12.".
    var plans by remember { mutableStateOf<List<Plan>>(emptyList()) }
    var selected by remember { mutableStateOf<Plan?>(null) }
    var amount by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Keyed on Unit, this runs once each time the sheet enters composition. A load failure is
    // turned into a message through friendly and shown above the button.
    LaunchedEffect(Unit) {
        runCatching { repo.plans(includeInactive = false) }
            .onSuccess { loaded ->
                plans = loaded
                // An empty plan list leaves selected null and amount empty, which keeps the button
                // disabled.
                selected = loaded.firstOrNull()
                // A price of 500.0 seeds "500" and 499.5 seeds "499.5".
                amount = loaded.firstOrNull()?.price?.plainAmount().orEmpty()
            }
            .onFailure { error = it.friendly() }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
        ) {
            Text("Renew $memberName", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            // Each row and its radio button do the same thing: select the plan and overwrite any
            // typed amount with that plan's price.
            plans.forEach { plan ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            selected = plan
                            amount = plan.price.plainAmount()
                        }
                        .padding(vertical = 6.dp),
                ) {
                    // Selection is matched by plan id rather than by whole-object equality.
                    RadioButton(
                        selected = selected?.id == plan.id,
                        onClick = {
                            selected = plan
                            amount = plan.price.plainAmount()
                        },
                    )
                    Column(Modifier.weight(1f)) {
                        Text(plan.name, fontWeight = FontWeight.SemiBold)
                        Text(
                            plan.durationLabel,
                            style = MaterialTheme.typography.bodySmall,
                            color = GymColors.muted,
                        )
                    }
                    // The price is formatted with the gym's currency.
                    Text(Fmt.money(plan.price, gym.currency))
                }
            }
            // The filter keeps only digits and dots, so "12a.5" becomes "12.5". Input such as
            // "1.2.3" still passes the filter.
            OutlinedTextField(
                value = amount,
                onValueChange = { amount = it.filter { ch -> ch.isDigit() || ch == '.' } },
                label = { Text("Amount") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            // The same slot shows load errors and renew errors; the last one set is shown.
            error?.let { Text(it, color = GymColors.denied) }
            Spacer(Modifier.height(16.dp))
            // Setting busy before the launch disables the button at once, so a second tap cannot
            // start another renew call while one is running.
            Button(
                enabled = selected != null && !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        runCatching {
                            repo.renew(memberId, selected!!.id, amount.toDoubleOrNull())
                        }.onSuccess { result ->
                            onRenewed(
                                result["end_date"]!!.jsonPrimitive.content,
                                result["amount"]!!.jsonPrimitive.content.toDouble(),
                            )
                        }.onFailure { error = it.friendly() }
                        // This runs after either outcome and re-enables the button, so the user
                        // can retry after a failure.
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) {
                Text("Confirm & Renew", fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** "500.0" → "500", "499.5" → "499.5" — avoid a trailing ".0" in the editable amount field. */
fun Double.plainAmount(): String =
    if (this % 1.0 == 0.0) toLong().toString() else toString()
