package com.peltevel.smsbridge

import android.app.Application
import androidx.work.Configuration
import com.peltevel.smsbridge.data.AppDatabase
import com.peltevel.smsbridge.data.MessageRepository
import com.peltevel.smsbridge.settings.AppSettings

/** Holds the app-wide settings and repository that the receivers, workers and screens share. */
class SmsBridgeApp : Application(), Configuration.Provider {
    val settings: AppSettings by lazy { AppSettings.create(this) }

    // Category edits are queued for upload only while sync is configured.
    val repository: MessageRepository by lazy {
        MessageRepository(AppDatabase.get(this), syncEnabled = { settings.current.isConfigured })
    }

    // WorkManager starts on demand with this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
