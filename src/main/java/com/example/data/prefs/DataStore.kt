package com.example.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One preferences file for the whole process; the delegate hands every context the same store.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "sync_prefs")
