/*
 * Click callback that navigates to the "member/{memberId}" route for the member named in the
 * alert.
 */
package app.telnorel.ui.home

import androidx.navigation.NavHostController

import app.telnorel.data.Alert

internal class NavigateToMember(
    private val nav: NavHostController,
    private val alert: Alert,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("member/${alert.memberId}")
    }
}
