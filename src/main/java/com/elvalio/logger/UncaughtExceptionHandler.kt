/*
 * Installs a process-wide handler for uncaught exceptions that logs the crash through Timber, then
 * passes it on to whatever handler was there before. unregisterExceptionHandler puts that earlier
 * handler back.
 */
package com.elvalio.logger

import kotlin.system.exitProcess
import timber.log.Timber

object UncaughtExceptionHandler {
    /**
     * The handler that was current at the last registerExceptionHandler call; null until then.
     */
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    fun registerExceptionHandler() {
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        this.previousHandler = previousHandler
        Thread.setDefaultUncaughtExceptionHandler { thread: Thread, exception: Throwable ->
            Timber.e(exception, "FATAL EXCEPTION: ${thread.name}")

            // With no earlier handler, the process ends itself with exit status 2 after logging.
            previousHandler?.uncaughtException(thread, exception) ?: run {
                exitProcess(2)
            }
        }
    }

    fun unregisterExceptionHandler() {
        // Puts back the handler that was in place before registering.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }
}
