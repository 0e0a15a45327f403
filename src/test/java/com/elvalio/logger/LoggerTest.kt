/*
 * Checks under Robolectric what Logger.configureTimber sets up, along with the crash handler. File
 * logging must append to an existing log and must not open a second file when configured twice.
 * FileLoggerTree on its own must drop lines below its minimum priority and rotate within its file
 * limit. Debug logging must prefix each line with its source location, and an uncaught exception
 * must be logged and then passed to the previous handler.
 */
package com.elvalio.logger

import android.util.Log
import com.elvalio.logger.treessence.file.FileLoggerTree
import java.io.File
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val logDirectory by lazy { File(context.getExternalFilesDir(null), "Log") }

    /**
     * Timber keeps planted trees in a static forest, so without this a tree from one test would
     * also receive the next test's lines.
     */
    @After
    fun uproot() = Timber.uprootAll()

    @Test
    fun fileLogging() {
        logDirectory.mkdirs()
        // This must still be the first line afterwards, which shows the tree opens the file in
        // append mode.
        File(logDirectory, "AppLog_0.log").writeText("earlier run\n")
        Logger.configureTimber(context, false, true)
        // Configuring twice must not write each line twice; the counts of 1 below and the single
        // lock file check that.
        Logger.configureTimber(context, false, true)
        Timber.i("first line")
        Timber.tag("Tag").w("second line")
        val lines = File(logDirectory, "AppLog_0.log").readLines()
        assertEquals("earlier run", lines[0])
        assertEquals(1, lines.count { it.endsWith(" I: first line") })
        assertEquals(1, lines.count { it.endsWith(" W/Tag: second line") })
        // The second, unplanted tree opened no file of its own.
        assertEquals(listOf("AppLog_0.log", "AppLog_0.log.lck"), logDirectory.list()!!.sorted())
    }

    @Test
    fun fileTreeKeepsMinPriorityAndRotates() {
        val dir = context.getExternalFilesDir(null)!!
        Timber.plant(
            FileLoggerTree.Builder().withFileName("AppLog_%g.log").withDirName(dir.absolutePath)
                .withSizeLimit(100).withFileLimit(2).withMinPriority(Log.INFO).appendToFile(true).build()
        )
        // Log.DEBUG is below Log.INFO, so isLoggable rejects this line and log never runs.
        Timber.d("below the minimum")
        repeat(3) { Timber.i("line $it") }
        // Rotation may have moved the earlier lines into AppLog_1, so both files are read
        // together.
        val written = File(dir, "AppLog_1.log").readText() + File(dir, "AppLog_0.log").readText()
        assertFalse(written.contains("below the minimum"))
        assertTrue(written.contains("line 0") && written.contains("line 2"))
        assertFalse(File(dir, "AppLog_2.log").exists())
    }

    @Test
    fun debugLogging() {
        Logger.configureTimber(context, true, false)
        Logger.configureTimber(context, true, false)
        // Both statements are on one source line, so the number taken from the stack trace is the
        // one the debug tree must report.
        val line = Throwable().stackTrace[0].lineNumber; Timber.d("hello")
        val lines = ShadowLog.getLogs().filter { it.msg.endsWith("hello") }
        // There must be exactly one entry, since configuring twice must not plant a second debug
        // tree.
        assertEquals(listOf("[(LoggerTest.kt:$line)->debugLogging] : hello"), lines.map { it.msg })
        assertTrue(ShadowLog.getLogsForTag("Logger").any { it.msg.startsWith("-----") && it.msg.contains("avrakaDavra") })
    }

    @Test
    fun crashLogging() {
        var handedOn: Throwable? = null
        // Records what reaches the handler that was the default before registration.
        val previous = Thread.UncaughtExceptionHandler { _, e -> handedOn = e }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        Logger.configureTimber(context, true, false)
        UncaughtExceptionHandler.registerExceptionHandler()
        val crash = RuntimeException("boom")
        // The exception escapes the worker's run, so the default handler is called on that thread;
        // join waits until it returns.
        thread(name = "worker") { throw crash }.join()
        assertTrue(ShadowLog.getLogs().any { it.type == Log.ERROR && it.msg.contains("FATAL EXCEPTION: worker") })
        assertEquals(crash, handedOn)
        // Unregistering must put back exactly the handler that was there before.
        UncaughtExceptionHandler.unregisterExceptionHandler()
        assertEquals(previous, Thread.getDefaultUncaughtExceptionHandler())
    }
}
