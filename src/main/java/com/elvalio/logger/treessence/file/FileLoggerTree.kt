package com.elvalio.logger.treessence.file

import java.io.File
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.LogRecord
import timber.log.Timber

/**
 * Writes every line at or above minPriority to a rotating set of files in dirName. fileName is a
 * java.util.logging pattern: "%g" is the rotation number.
 */
class FileLoggerTree private constructor(private val builder: Builder) : Timber.Tree() {
    // Opened on the first line: FileHandler locks its file when made, so a tree that is built and
    // never planted must not hold one.
    private var fileHandler: FileHandler? = null
    private val currentFile = File(builder.dirName, builder.fileName.replace("%g", "0"))

    override fun isLoggable(tag: String?, priority: Int) = priority >= builder.minPriority

    @Synchronized
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // A share with deletion removes the open file; lines written to it after that would be lost.
        if (fileHandler == null || !currentFile.exists()) {
            fileHandler?.close()
            fileHandler = FileHandler(builder.dirName + "/" + builder.fileName, builder.sizeLimit, builder.fileLimit, builder.append).apply {
                formatter = object : Formatter() {
                    override fun format(record: LogRecord) =
                        String.format("%1\$tF %1\$tT.%1\$tL %2\$s%n", record.millis, record.message)
                }
            }
        }
        // Timber has already added the stack trace of t to message.
        // Log.VERBOSE (2) to Log.ASSERT (7) as one letter each.
        val level = "??VDIWEA".getOrElse(priority) { '?' }
        fileHandler!!.publish(LogRecord(Level.ALL, "$level${tag?.let { "/$it" } ?: ""}: $message"))
    }

    class Builder {
        internal var fileName = "log_%g.log"
        internal var dirName = ""
        internal var sizeLimit = 0
        internal var fileLimit = 1
        internal var minPriority = 0
        internal var append = false

        fun withFileName(fileName: String) = apply { this.fileName = fileName }
        fun withDirName(dirName: String) = apply { this.dirName = dirName }
        fun withSizeLimit(sizeLimit: Int) = apply { this.sizeLimit = sizeLimit }
        fun withFileLimit(fileLimit: Int) = apply { this.fileLimit = fileLimit }
        fun withMinPriority(minPriority: Int) = apply { this.minPriority = minPriority }
        fun appendToFile(append: Boolean) = apply { this.append = append }
        fun build() = FileLoggerTree(this)
    }
}
