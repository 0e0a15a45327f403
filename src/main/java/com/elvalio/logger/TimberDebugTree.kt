/*
 * Timber debug tree that adds the caller's file, line and method to every message before it goes
 * to logcat.
 */
package com.elvalio.logger

import timber.log.Timber

class TimberDebugTree : Timber.DebugTree() {
    /**
     * Frames from these exact class names are skipped when looking for the real caller.
     */
    private val ignoreList: List<String> =
        listOf(
            Timber::class.java.name,
            Timber.Forest::class.java.name,
            Timber.Tree::class.java.name,
            Timber.DebugTree::class.java.name,
            TimberDebugTree::class.java.name,
            Logger::class.java.name
        )

    private fun getLogPrefix(): String {
        val stackTrace = Throwable().stackTrace
        // Walks a fresh stack trace to the first frame outside the ignore list; if every frame
        // were ignored, first would throw NoSuchElementException.
        val element: StackTraceElement = stackTrace.first { !ignoreList.contains(it.className) }

        return createLogPrefix(element)
    }

    private fun createLogPrefix(element: StackTraceElement): String {
        return "[(${element.fileName}:${element.lineNumber})->${element.methodName}] : "
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        super.log(priority, tag, getLogPrefix() + message, t)
    }
}
