/*
 * Turns one lazy-list slot into an AlertRow: it reads the Alert at the index, builds five callback
 * objects around it and hands them to the row. Each callback is remembered against the values it
 * captures, so recomposition reuses it until one of those values changes. The emailing and
 * renewing states are shared by every row.
 */
package app.telnorel.ui.home

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import app.telnorel.AppContainer
import app.telnorel.data.Alert
import app.telnorel.data.GymAccess
import app.telnorel.ui.components.Loadable
import kotlinx.coroutines.CoroutineScope

/** Row content for the alerts list: remembers each row's callbacks keyed on the
 * values they capture and renders an [AlertRow]. */
internal class AlertItemContent(
    private val items: List<Any?>,
    private val nav: NavHostController,
    private val todayData: TodayData,
    private val gym: GymAccess,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val container: AppContainer,
    private val loadable: Loadable<TodayData?>,
    private val emailing: MutableState<Alert?>,
    private val renewing: MutableState<Alert?>,
) {
    /**
     * The scope parameter is not read.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index is out of range or the item is not an Alert.
        val alert = items[index] as Alert
        val onNavToMember = remember(nav, alert) { NavigateToMember(nav, alert) }
        val onSend = remember(alert, todayData, gym, context, coroutineScope, container) {
            WhatsAppSender(alert, todayData, gym, context, coroutineScope, container)
        }
        // Keyed on alert alone, so the state object is captured when this alert first appears in
        // the row.
        val onToggleEmail = remember(alert) { SetEmailingAction(alert, emailing) }
        val onToggleRenew = remember(alert) { SetRenewingAction(alert, renewing) }
        val onPushRenew = remember(coroutineScope, container, alert, loadable) {
            DismissAlertAction(coroutineScope, loadable, container, alert)
        }
        AlertRow(
            alert,
            onNavToMember,
            onSend,
            onToggleEmail,
            onToggleRenew,
            onPushRenew,
        )
    }
}
