package app.telnorel.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level, so one DataStore owns the "settings" file per process.
 */
private val Context.store by preferencesDataStore(name = "settings")
