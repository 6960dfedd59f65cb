/*
 * Lets the add-member screen's save be passed wherever a () -> Unit is expected. The class holds
 * the coroutine scope, busy and error flags, edit id, repository, navigation controller, context
 * and form-field states, and hands them all to save() when invoked.
 */
package app.telnorel.ui.members

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import app.telnorel.data.GymRepository
import kotlinx.coroutines.CoroutineScope

/** Reference to save(), bound to the add-member screen's state. */
class AddMemberSaveAction(
    private val scope: CoroutineScope, private val busy: MutableState<Boolean>,
    private val error: MutableState<String>, private val editId: String,
    private val repo: GymRepository, private val nav: NavHostController,
    private val context: Context,
    private val name: MutableState<String>, private val phone: MutableState<String>,
    private val email: MutableState<String>, private val gender: MutableState<String>,
    private val dob: MutableState<String>, private val notes: MutableState<String>,
    private val weight: MutableState<String>, private val photo: MutableState<ByteArray?>,
    private val planId: MutableState<String>, private val start: MutableState<String>,
    private val amount: MutableState<String>,
) : () -> Unit {
    /**
     * save() gets the MutableState holders, not their values, so it reads the fields as they are
     * at the moment of the call, not when this object was built.
     */
    override fun invoke() { save(scope, busy, error, editId, repo, nav, context, name, phone, email, gender, dob, notes, weight, photo, planId, start, amount) }
}
