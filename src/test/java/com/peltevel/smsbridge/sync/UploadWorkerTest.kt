/*
 * Runs UploadWorker one doWork call at a time against an in-process WebhookStubServer that accepts
 * only the token "s3cret". Each test checks the Result the worker returns, together with the
 * status of messages and category updates in the repository. Stored messages and queued category
 * updates both start PENDING. Messages are posted first, and a category update can only succeed
 * once the stub has received its message.
 */
package com.peltevel.smsbridge.sync

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.peltevel.smsbridge.TestSupport
import com.peltevel.smsbridge.data.AppDatabase
import com.peltevel.smsbridge.data.MessageStatus
import com.peltevel.smsbridge.stubs.WebhookStubServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    private val app = TestSupport.freshApp()
    private val repo = app.repository
    /**
     * Port 0 takes any free port. The server starts when the test instance is built and is stopped
     * after each test.
     */
    private val server = WebhookStubServer(0, "s3cret").start()

    @After fun tearDown() = server.stop()

    private fun sent(code: String) = "$code Confirmed. Ksh1,000.00 sent to JANE WANJIRU on 15/4/24 at 10:05 AM."

    /** One run of UploadWorker as WorkManager builds it, from its own constructor defaults. */
    private suspend fun upload(): Result = TestListenableWorkerBuilder<UploadWorker>(app).build().doWork()

    private fun configure(token: String) {
        app.settings.setWebhookUrl(server.ingestUrl)
        app.settings.setToken(token)
    }

    @Test fun postsQueuedMessagesAndFlagsAWrongToken() = runBlocking {
        repo.store("MPESA", sent("QSN5F6G7H1"), 1_000)
        repo.store("MPESA", sent("QSN5F6G7H2"), 2_000)
        configure("wrong")
        // A rejected token fails the run, sets authError and leaves both messages PENDING.
        assertEquals(Result.failure(), upload())
        assertTrue(app.settings.current.authError)
        assertEquals(2, repo.countByStatus(MessageStatus.PENDING))

        configure("s3cret")
        // Saving the URL and token again is expected to clear authError before any upload.
        assertFalse(app.settings.current.authError)
        assertEquals(Result.success(), upload())
        assertEquals(2, repo.countByStatus(MessageStatus.SENT))
        assertNotNull(app.settings.current.lastSyncAt)
        // Posted in the order the messages were received (1000, then 2000).
        assertEquals(listOf("QSN5F6G7H1", "QSN5F6G7H2"), server.messages.map { it.code })
    }

    @Test fun aRejectedMessageIsParkedUntilRetried() = runBlocking {
        repo.store("MPESA", sent("QSN5F6G7H1"), 1_000)
        configure("s3cret")
        app.settings.setWebhookUrl(server.ingestUrl.replace("/ingest", "/ingset"))
        // The stub answers 404 for the misspelt path. The run still succeeds, and the message is
        // parked instead of retried. The timeout makes a hang fail the test.
        assertEquals(Result.success(), withTimeout(30_000) { upload() })
        val parked = AppDatabase.get(app).messageDao().all().single()
        assertEquals(MessageStatus.FAILED to 1, parked.status to parked.attempts)
        assertEquals("HTTP 404", parked.lastError)

        // Returns the number of rows put back to PENDING.
        assertEquals(1, repo.requeueFailed())
        configure("s3cret")
        assertEquals(Result.success(), upload())
        assertEquals(1, repo.countByStatus(MessageStatus.SENT))
        assertEquals(listOf("QSN5F6G7H1"), server.messages.map { it.code })
    }

    @Test fun categoryUpdatesWaitForTheirMessage() = runBlocking {
        configure("s3cret")
        repo.categoriseByCode("QSN5F6G7H1", "Rent", "May")
        // The stub returns 404 for a code it has no message for, so the run asks for a retry and
        // the update stays PENDING.
        assertEquals(Result.retry(), upload())
        assertEquals(1, repo.countUpdatesByStatus(MessageStatus.PENDING))

        repo.store("MPESA", sent("QSN5F6G7H1"), 1_000)
        assertEquals(Result.success(), upload())
        assertEquals(WebhookStubServer.Category("Rent", "May"), server.categories["QSN5F6G7H1"])
        assertEquals(1, repo.countUpdatesByStatus(MessageStatus.SENT))

        repo.categoriseByCode("QXX0000001", "Fees", null)
        // The code's message never arrives, so after one run more than UPDATE_MAX_ATTEMPTS the
        // update is marked FAILED.
        repeat(UploadWorker.UPDATE_MAX_ATTEMPTS + 1) { upload() }
        assertEquals(1, repo.countUpdatesByStatus(MessageStatus.FAILED))
        assertEquals(1, repo.requeueFailed())
        assertEquals(1, repo.countUpdatesByStatus(MessageStatus.PENDING))
    }

    @Test fun aCategoryEditOutlastsAnOutage() = runBlocking {
        repo.store("MPESA", sent("QSN5F6G7H1"), 1_000)
        configure("s3cret")
        assertEquals(Result.success(), upload())
        repo.categoriseByCode("QSN5F6G7H1", "Electricity", null)
        // A port that was just free: every run meets a refused connection.
        app.settings.setWebhookUrl("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/ingest")
        // Refused connections keep returning retry, and the update is not marked failed even past
        // UPDATE_MAX_ATTEMPTS runs.
        repeat(UploadWorker.UPDATE_MAX_ATTEMPTS + 1) { assertEquals(Result.retry(), upload()) }

        configure("s3cret")
        assertEquals(Result.success(), upload())
        assertEquals(WebhookStubServer.Category("Electricity", null), server.categories["QSN5F6G7H1"])
        assertEquals(1, repo.countUpdatesByStatus(MessageStatus.SENT))
    }
}
