/*
 * Keeps app settings in a Preferences DataStore: the selected gym, a kiosk PIN hash, a kiosk flag
 * and the last daily run date. Getters read one snapshot through first(), while selectedGymFlow
 * emits on every change. Setters write through edit and return the updated Preferences.
 */
package app.telnorel.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate, so every Prefs instance shares one store.
 */
private val Context.store by preferencesDataStore(name = "settings")

/** Persisted settings: the selected gym, the hashed kiosk PIN, the kiosk state and the last daily run date. */
class Prefs(private val context: Context) {

    private val selectedGym = stringPreferencesKey("selected_gym")
    private val kioskPinHash = stringPreferencesKey("kiosk_pin_hash")
    private val kioskActive = booleanPreferencesKey("kiosk_active")
    private val dailyRunDate = stringPreferencesKey("daily_run_date")

    val selectedGymFlow: Flow<String?> = context.store.data.map { it[selectedGym] }

    // Null when no gym has been stored.
    suspend fun selectedGym(): String? = context.store.data.first()[selectedGym]

    suspend fun setSelectedGym(id: String): Preferences =
        context.store.edit { it[selectedGym] = id }

    // Checks only that a hash exists, not its value.
    suspend fun hasKioskPin(): Boolean = context.store.data.first()[kioskPinHash] != null

    suspend fun setKioskPin(pin: String): Preferences =
        context.store.edit { it[kioskPinHash] = hash(pin) }

    // Hashes the entered PIN the same way as setKioskPin. With no stored hash, null never equals a
    // hex string, so the check returns false.
    suspend fun checkKioskPin(pin: String): Boolean =
        context.store.data.first()[kioskPinHash] == hash(pin)

    // Defaults to false when the flag was never written.
    suspend fun isKioskActive(): Boolean = context.store.data.first()[kioskActive] ?: false

    suspend fun setKioskActive(active: Boolean): Preferences =
        context.store.edit { it[kioskActive] = active }

    /** Date of the last daily run, or null if none was stored. */
    suspend fun lastDailyRun(): String? = context.store.data.first()[dailyRunDate]

    suspend fun setLastDailyRun(date: String): Preferences =
        context.store.edit { it[dailyRunDate] = date }

    // Removes every key, including the PIN hash, so hasKioskPin returns false afterwards.
    suspend fun clear(): Preferences =
        context.store.edit { it.clear() }

    // Prefixes the PIN with a fixed string and takes its SHA-256 digest. The same PIN always
    // yields the same 64-character hex string, which checkKioskPin relies on.
    private fun hash(pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest("mgg-kiosk:$pin".toByteArray(Charsets.UTF_8))
        // "%02x" keeps leading zeros, so byte 0x0a becomes "0a" and every byte adds exactly two
        // characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
