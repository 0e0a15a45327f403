/*
 * Sets up Timber logging to files and to logcat, packs the log files (and optionally .raw
 * recordings) into an AES-encrypted zip, and hands that zip to an email app through a FileProvider
 * share intent. configureTimber plants each kind of tree at most once, so it can be called
 * repeatedly. The share paths all go through the same "/Log" directory under the app's external
 * files dir, while shareFileLogsAsync moves zipping onto a single worker thread and returns to the
 * main looper for the callback and intent. After a share, the .log sources can be deleted on a 500
 * ms delay.
 */
package com.elvalio.logger

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import com.elvalio.logger.treessence.file.FileLoggerTree
import java.io.File
import java.util.concurrent.Executors
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod
import timber.log.Timber

object Logger {
    /**
     * Single worker thread, so async zip jobs run one at a time and never write log.zip
     * concurrently with each other.
     */
    private val executorService = Executors.newSingleThreadExecutor()
    /**
     * Main-looper handler used by shareFileLogsAsync to get back to the UI thread after zipping.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun configureTimber(context: Context, debugOn: Boolean, writeLogToFile: Boolean) {
        Log.d("Logger", "configureTimber debugOn: $debugOn, writeLogToFile: $writeLogToFile, context: $context")

        if (writeLogToFile) {
            try {
                // Same directory is recomputed in every share method; they must agree for the zip
                // to pick up what the file tree writes.
                val logDirectory = File(context.getExternalFilesDir(null), "/Log")
                if (!logDirectory.exists()) {
                    logDirectory.mkdirs()
                }
                // Caps each file at 100 * 1024 * 1024 = 104,857,600 bytes with a limit of 2 files;
                // how these limits are enforced is up to FileLoggerTree.
                val fileTree = FileLoggerTree
                    .Builder()
                    .withFileName("AppLog_%g.log")
                    .withDirName(logDirectory.absolutePath)
                    .withSizeLimit(100 * 1024 * 1024)
                    .withFileLimit(2)
                    .withMinPriority(Log.VERBOSE)
                    .appendToFile(true)
                    .build()
                // Scans the current forest so a second call does not plant a duplicate file tree
                // and double every log line.
                var fileLoggerPlanted = false
                for (planted in Timber.forest()) {
                    if (planted is FileLoggerTree) {
                        fileLoggerPlanted = true
                    }
                }
                if (!fileLoggerPlanted) {
                    Timber.plant(fileTree)
                }
            } catch (e: Exception) {
                // Failures here only print the stack trace, since no file tree may exist yet to
                // log them.
                e.printStackTrace()
            }
        }

        // Same once-only check as above, for the logcat tree.
        if (debugOn) {
            var timberDebugTreePlanted = false
            for (planted in Timber.forest()) {
                if (planted is TimberDebugTree) {
                    timberDebugTreePlanted = true
                }
            }
            if (!timberDebugTreePlanted) {
                Timber.plant(TimberDebugTree())
            }
            // Dumps the caller's stack to logcat whenever debug is on.
            avrakaDavra()
        }
    }

    /**
     * Synchronous share: zipping runs on the calling thread, then the send intent is started from
     * the given context. Any exception is caught and logged with Timber, so the caller gets no
     * failure signal.
     */
    fun shareFileLogs(context: Context, emailAddresses: Array<String>, zipPassword: String, addDebugAudioFilesIfAvailable: Boolean, deleteSharedLogs: Boolean) {
        val logDirectory = File(context.getExternalFilesDir(null), "/Log")

        try {
            val zipFile = generateZipFile(context, zipPassword, addDebugAudioFilesIfAvailable, logDirectory)
            // Email
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses)
            intent.putExtra(Intent.EXTRA_SUBJECT, "Dialer log to developer")
            intent.putExtra(Intent.EXTRA_TEXT, "")
            val uris = ArrayList<Uri>()
            // The authority must match a FileProvider declared for this package whose paths cover
            // the log directory, otherwise getUriForFile throws and the share is logged and
            // skipped.
            val fileUriname = context.packageName + ".logprovider"
            val fileUri = FileProvider.getUriForFile(context, fileUriname, zipFile)
            uris.add(fileUri)
            intent.type = "text/plain"
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            context.startActivity(intent)
            try {
                if (deleteSharedLogs) {
                    // Deletion runs 500 ms later on the main thread; only .log files are removed,
                    // so log.zip, which the intent points to, stays in place.
                    Handler(Looper.getMainLooper()).postDelayed({
                        try {
                            // listFiles returns null if the directory is missing or unreadable;
                            // then nothing is deleted.
                            val files = logDirectory.listFiles() ?: return@postDelayed
                            for (file in files) {
                                if (file.name.endsWith(".log")) {
                                    file.delete()
                                }
                            }
                        } catch (e: Exception) {
                            Timber.w(e)
                        }
                    }, 500)
                }
            } catch (e: Exception) {
                Timber.w(e)
            }
        } catch (e: Exception) {
            Timber.w(e)
        }
    }

    /**
     * Same share flow as shareFileLogs, but zipping runs on the worker thread and returns at once.
     * The callback is invoked on the main thread just before the intent is built, and only if
     * zipping did not throw past generateZipFile.
     */
    fun shareFileLogsAsync(context: Context, emailAddresses: Array<String>, zipPassword: String, addDebugAudioFilesIfAvailable: Boolean, deleteSharedLogs: Boolean, callback: Callback) {
        // The zip is built on the worker thread. The callback and the send intent run on the main
        // looper, where their errors are caught and logged as well.
        executorService.execute {
            val logDirectory = File(context.getExternalFilesDir(null), "/Log")
            try {
                val zipFile = generateZipFile(context, zipPassword, addDebugAudioFilesIfAvailable, logDirectory)
                // Everything after zipping is posted to the main looper, since the intent is
                // started from here.
                handler.post { try {
                    callback.onShareLogs()
                    // Email
                    val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses)
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Dialer log to developer")
                    intent.putExtra(Intent.EXTRA_TEXT, "")
                    val uris = ArrayList<Uri>()
                    val fileUriname = context.packageName + ".logprovider"
                    val fileUri = FileProvider.getUriForFile(context, fileUriname, zipFile)
                    uris.add(fileUri)
                    intent.type = "text/plain"
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                    context.startActivity(intent)
                    try {
                        if (deleteSharedLogs) {
                            Handler(Looper.getMainLooper()).postDelayed({
                                try {
                                    val files = logDirectory.listFiles() ?: return@postDelayed
                                    for (file in files) {
                                        if (file.name.endsWith(".log")) {
                                            file.delete()
                                        }
                                    }
                                } catch (e: Exception) {
                                    Timber.w(e)
                                }
                            }, 500)
                        }
                    } catch (e: Exception) {
                        Timber.w(e)
                    }
                } catch (e: Exception) {
                    Timber.w(e)
                } }
            } catch (e: Exception) {
                Timber.w(e)
            }
        }
    }

    /**
     * Rebuilds log.zip in the log directory from every *.log file and, if asked, every *.raw file
     * in "/record". Errors are caught and logged, and the same File is still returned, so it may
     * be missing or only partly written.
     */
    private fun generateZipFile(context: Context, zipPassword: String, addDebugAudioFilesIfAvailable: Boolean, logDirectory: File): File {
        val zipFile = File(logDirectory, "log.zip")
        try {
            val zipParameters = ZipParameters()
            zipParameters.setCompressionMethod(CompressionMethod.DEFLATE)
            zipParameters.compressionLevel = CompressionLevel.MAXIMUM
            zipParameters.setEncryptFiles(true)
            zipParameters.setEncryptionMethod(EncryptionMethod.AES)
            zipParameters.aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
            // A new archive each time, so files deleted since the last share are not sent again.
            zipFile.delete()
            // The password is applied to each entry as AES-256 through zipParameters.
            val destinationZipFile = ZipFile(zipFile, zipPassword.toCharArray())
            val files = logDirectory.listFiles()
            if (files != null) {
                for (file in files) {
                    if (file.name.endsWith(".log")) {
                        destinationZipFile.addFile(file, zipParameters)
                    }
                }
            }
            if (addDebugAudioFilesIfAvailable) {
                val uploadDirectory = File(context.getExternalFilesDir(null), "/record")
                // If the record directory cannot be listed, the zip keeps only the log files added
                // above.
                val rawFiles = uploadDirectory.listFiles() ?: return zipFile
                for (file in rawFiles) {
                    if (file.name.endsWith(".raw")) {
                        destinationZipFile.addFile(file, zipParameters)
                    }
                }
            }
        } catch (e: Exception) {
            // Swallowed so callers still get a File to share.
            Timber.w(e)
        }
        return zipFile
    }

    /**
     * Blocking wrapper for callers that want the encrypted zip without sending it; it runs on the
     * calling thread.
     */
    fun getZippedLogFile(context: Context, zipPassword: String, addDebugAudioFilesIfAvailable: Boolean): File {
        val logDirectory = File(context.getExternalFilesDir(null), "/Log")
        return generateZipFile(context, zipPassword, addDebugAudioFilesIfAvailable, logDirectory)
    }

    /**
     * Zips *.raw recordings into record.zip in the record directory and shares it. Unlike the log
     * paths, nothing here is caught, so zip, FileProvider or startActivity exceptions reach the
     * caller.
     */
    fun shareAudioRecordingIfAvailable(context: Context, emailAddresses: Array<String>, zipPassword: String, deleteSharedLogs: Boolean) {
        val uploadDirectory = File(context.getExternalFilesDir(null), "/record")
        val zipFile = File(uploadDirectory, "record.zip")
        val zipParameters = ZipParameters()
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE)
        // FAST compression here, where the log zip uses MAXIMUM.
        zipParameters.compressionLevel = CompressionLevel.FAST
        zipParameters.setEncryptFiles(true)
        zipParameters.setEncryptionMethod(EncryptionMethod.AES)
        zipParameters.aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
        zipFile.delete()
        val destinationZipFile = ZipFile(zipFile, zipPassword.toCharArray())
        val files = uploadDirectory.listFiles()
        if (files != null) {
            for (file in files) {
                if (file.name.endsWith(".raw")) {
                    destinationZipFile.addFile(file, zipParameters)
                }
            }
        }

        // Email
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses)
        intent.putExtra(Intent.EXTRA_SUBJECT, "Dialer log to developer")
        intent.putExtra(Intent.EXTRA_TEXT, "")
        val uris = ArrayList<Uri>()
        val fileUriname = context.packageName + ".logprovider"
        val fileUri = FileProvider.getUriForFile(context, fileUriname, zipFile)
        uris.add(fileUri)
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        context.startActivity(intent)

        // Recordings are deleted right after startActivity returns, with no delay; record.zip
        // itself is kept.
        if (deleteSharedLogs) {
            val rawFiles = uploadDirectory.listFiles() ?: return
            for (file in rawFiles) {
                if (file.name.endsWith(".raw")) {
                    file.delete()
                }
            }
        }
    }


    /**
     * Builds one string of every frame of the current thread's stack, each on its own line under a
     * dashed separator, and writes it to logcat with tag "Logger".
     */
    fun avrakaDavra() {
        val stack = Thread.currentThread().stackTrace
        val builder = StringBuilder()
        builder.append("------------------------------------------------")
        builder.append("\n")
        for (e in stack) {
            builder.append(e.toString())
            builder.append("\n")
        }
        Log.d("Logger", "$builder, " + arrayOf<Any>())
    }
}
