/*
 * Checks Logger's sharing calls under Robolectric. Each call builds an AES-encrypted zip and
 * starts an ACTION_SEND_MULTIPLE intent that carries one content URI for it. Before each test only
 * the file tree is configured and one line is logged, so AppLog_0.log exists to be zipped. The
 * started intent is read back through Robolectric's shadow, and zip4j opens the zip to check its
 * entries and their encryption.
 */
package com.elvalio.logger

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val context = RuntimeEnvironment.getApplication()
    private val addresses = arrayOf("dev@example.com")
    private val logDirectory by lazy { File(context.getExternalFilesDir(null), "Log") }
    private val recordDirectory by lazy { File(context.getExternalFilesDir(null), "record") }

    @Before
    fun logToFile() {
        // A new app process starts with FileProvider's roots empty; each test has its own folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        // The logged line makes sure AppLog_0.log exists before any zip is built.
        Logger.configureTimber(context, false, true)
        Timber.i("line to share")
    }

    @After
    fun uproot() = Timber.uprootAll()

    /**
     * Puts a file in the record folder beside Log, which share calls with recordings turned on add
     * to their zip.
     */
    private fun recordAudio() = File(recordDirectory.apply { mkdirs() }, "call.raw").apply { writeText("audio") }

    /**
     * Checks the last started intent: the recipients, the fixed subject, and exactly one URI under
     * the library's FileProvider authority that ends in the zip's name.
     */
    private fun assertShared(zipName: String) {
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.action)
        assertArrayEquals(addresses, intent.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Dialer log to developer", intent.getStringExtra(Intent.EXTRA_SUBJECT))
        val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(1, uris.size)
        val uri = uris[0].toString()
        // The path between the authority and the file name depends on the provider's root mapping,
        // so only the two ends are checked.
        assertTrue(uri, uri.startsWith("content://com.elvalio.logger.logprovider/") && uri.endsWith("/$zipName"))
    }

    /**
     * Entry headers can be read without the password, but extractAll must decrypt every entry. A
     * wrong password therefore fails here, which the getZippedLogFile test relies on.
     */
    private fun entries(zip: File, password: String = "secret"): List<String> {
        val zipFile = ZipFile(zip, password.toCharArray())
        assertTrue(zipFile.fileHeaders.all { it.isEncrypted && it.encryptionMethod == EncryptionMethod.AES })
        zipFile.extractAll(File(zip.parentFile, "extracted").absolutePath)
        return zipFile.fileHeaders.map { it.fileName }.sorted()
    }

    @Test
    fun shareFileLogs() {
        recordAudio()
        // Compared with the test below, the last flag is what adds the recordings to the zip.
        Logger.shareFileLogs(context, addresses, "secret", true, true)
        assertShared("log.zip")
        assertEquals(listOf("AppLog_0.log", "call.raw"), entries(File(logDirectory, "log.zip")))
        // Deleting the log waits for the main looper, so the file is still there until the looper
        // is advanced 500 ms.
        assertTrue(File(logDirectory, "AppLog_0.log").exists())
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertFalse(File(logDirectory, "AppLog_0.log").exists())
        // Only the shared logs are removed; the zip itself is kept.
        assertTrue(File(logDirectory, "log.zip").exists())
        // Later lines go to a new file, and the next zip holds only the files there now.
        Timber.i("after share")
        // FileLoggerTree finds its current file missing and opens a new one, so this line is not
        // lost.
        assertTrue(File(logDirectory, "AppLog_0.log").readText().contains("after share"))
        // The zip is rebuilt from what the folder holds now, so neither the recording nor the
        // deleted log appears in it.
        assertEquals(listOf("AppLog_0.log"), entries(Logger.getZippedLogFile(context, "secret", false)))
    }

    @Test
    fun shareFileLogsWithoutRecordings() {
        Logger.shareFileLogs(context, addresses, "secret", true, false)
        assertShared("log.zip")
        assertEquals(listOf("AppLog_0.log"), entries(File(logDirectory, "log.zip")))
    }

    /**
     * Polls up to 500 times, about 5 s. Each round runs whatever the background work has posted to
     * the main looper, then sleeps 10 ms. Returns whether the callback ran.
     */
    private fun shareAsync(): Boolean {
        var called = false
        Logger.shareFileLogsAsync(context, addresses, "secret", false, false, object : Callback {
            override fun onShareLogs() {
                // The callback must arrive on the main looper, not on the thread that built the
                // zip.
                assertTrue(Looper.myLooper() == Looper.getMainLooper())
                called = true
            }
        })
        for (i in 1..500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (called) break
            Thread.sleep(10)
        }
        return called
    }

    @Test
    fun shareFileLogsAsync() {
        assertTrue(shareAsync())
        assertShared("log.zip")
        // With no app to take the intent, the failure is logged and the app goes on.
        shadowOf(context).checkActivities(true)
        assertTrue(shareAsync())
        // The failure goes through Timber, so it ends up in the file tree's log while the callback
        // still runs.
        assertTrue(File(logDirectory, "AppLog_0.log").readText().contains("ActivityNotFoundException"))
    }

    @Test
    fun getZippedLogFile() {
        val zip = Logger.getZippedLogFile(context, "secret", false)
        assertEquals(File(logDirectory, "log.zip"), zip)
        assertEquals(listOf("AppLog_0.log"), entries(zip))
        // A wrong password must make extraction throw ZipException.
        assertTrue(runCatching { entries(zip, "wrong") }.exceptionOrNull() is ZipException)
    }

    @Test
    fun shareAudioRecordingIfAvailable() {
        val raw = recordAudio()
        // The raw file is zipped into record.zip in its own folder and deleted before the call
        // returns.
        Logger.shareAudioRecordingIfAvailable(context, addresses, "secret", true)
        assertShared("record.zip")
        assertEquals(listOf("call.raw"), entries(File(recordDirectory, "record.zip")))
        assertFalse(raw.exists())
        // The second zip must hold only this new file; the earlier record.zip is not taken in as
        // an entry.
        File(recordDirectory, "next.raw").writeText("audio")
        Logger.shareAudioRecordingIfAvailable(context, addresses, "secret", true)
        assertEquals(listOf("next.raw"), entries(File(recordDirectory, "record.zip")))
    }
}
