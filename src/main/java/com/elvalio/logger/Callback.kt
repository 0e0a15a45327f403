package com.elvalio.logger

/**
 * Handed to [Logger.shareFileLogsAsync] by the app; called on the main looper once log.zip is built.
 */
interface Callback {
    fun onShareLogs()
}
