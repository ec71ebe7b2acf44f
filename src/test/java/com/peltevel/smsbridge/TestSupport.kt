package com.peltevel.smsbridge

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.peltevel.smsbridge.data.AppDatabase
import org.robolectric.Shadows.shadowOf

/** Shared set-up: the app as the manifest builds it, a fresh database, a test WorkManager. */
object TestSupport {
    val app: SmsBridgeApp get() = ApplicationProvider.getApplicationContext()

    /** AppDatabase is a process-wide singleton; each test gets its own database. */
    fun freshApp(): SmsBridgeApp {
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        return app
    }

    /** Runs the main looper until [cond] holds. */
    fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
