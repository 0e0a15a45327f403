/*
 * Runs the library end to end under Robolectric and prints what results: the lines in the app's
 * log file and the email intent a share would start. It asserts nothing, so it passes unless a
 * call throws.
 */
package com.elvalio.logger

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import timber.log.Timber

/** The README's example: what an app does with the library, and what its user sees. Not a test. */
@RunWith(RobolectricTestRunner::class)
class LoggerExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        UncaughtExceptionHandler.registerExceptionHandler()
        Logger.configureTimber(context, true, true)
        Timber.i("App started")
        Timber.w("Low battery: %d%%", 12)
        Logger.shareFileLogs(context, arrayOf("developer@example.com"), "s3cret", false, false)

        println("Log file:")
        // This is the path where the tests expect the file tree from configureTimber to write,
        // under the app's external files directory.
        File(context.getExternalFilesDir(null), "Log/AppLog_0.log").forEachLine { println("  $it") }
        // Robolectric records started activities instead of launching them, so the share intent
        // can be read back here.
        val intent = shadowOf(context).nextStartedActivity
        println("Send to: " + intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.joinToString())
        println("Subject: " + intent.getStringExtra(Intent.EXTRA_SUBJECT))
        println("Attached: " + intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
    }
}
