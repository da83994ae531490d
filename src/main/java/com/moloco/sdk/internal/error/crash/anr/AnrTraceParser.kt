package com.moloco.sdk.internal.error.crash.anr

import kotlin.text.MatchResult
import kotlin.text.Regex

/** Parses an Android thread-dump [String] into [AnrThread]s. */
internal class AnrTraceParser {

    class StackFrame(
        val className: String,
        val methodName: String,
        val fileName: String?,
        val lineNumber: Int?,
    )

    class AnrThread(
        val name: String,
        val threadId: Long,
        val state: String,
        val frames: List<StackFrame>,
    )

    /**
     * Locates the main thread in [threads], or `null` when absent.
     */
    @Suppress("unused")
    fun findMainThread(threads: List<AnrThread>): AnrThread? =
        threads.firstOrNull { it.name == MAIN_THREAD_NAME }

    /**
     * Parses a dump [String] into structured [AnrThread]s in source-document order.
     *
     * Tolerant of malformed input: returns an empty list on fully-unparseable input. Threads with
     * zero recoverable frames are emitted with an empty [AnrThread.frames] list. Lines that are
     * neither thread headers nor frames are skipped.
     */
    fun parseThreadDump(dump: String): List<AnrThread> {
        val threads = mutableListOf<AnrThread>()
        // Null until the first header; frame lines seen before it are ignored.
        var currentHeader: MatchResult? = null
        var currentFrames: MutableList<StackFrame> = mutableListOf()

        // Emits the pending thread, if any, and starts a fresh frame list.
        fun flushCurrent() {
            currentHeader?.let { header ->
                val threadId = header.groupValues[2].toLongOrNull() ?: -1L
                threads.add(
                    AnrThread(
                        name = header.groupValues[1],
                        threadId = threadId,
                        state = header.groupValues[3],
                        frames = currentFrames,
                    ),
                )
            }
            // Resetting here keeps the finished thread's frame list from being shared with the
            // next thread.
            currentHeader = null
            currentFrames = mutableListOf()
        }

        for (line in dump.lineSequence()) {
            val header = THREAD_HEADER_REGEX.find(line)
            if (header != null) {
                // A new header ends the previous thread, so threads come out in dump order.
                flushCurrent()
                currentHeader = header
                continue
            }

            if (currentHeader == null) continue

            // Lines that are not "at" frames, such as lock or native lines, are dropped without
            // ending the thread.
            val frame = FRAME_REGEX.find(line) ?: continue
            val rawJvm = frame.groupValues[3]
            // Splits "Foo.java:42" into file and line; the regex is greedy, so the last colon
            // separates them.
            val fileLine = FILE_LINE_REGEX.find(rawJvm)
            val className = frame.groupValues[1]
            val methodName = frame.groupValues[2]
            val fileName: String?
            val lineNumber: Int?
            if (fileLine != null) {
                fileName = fileLine.groupValues[1]
                // A negative line such as -2 becomes null rather than being kept.
                lineNumber = fileLine.groupValues[2].toIntOrNull()?.takeIf { it >= 0 }
            } else {
                lineNumber = null
                // Labels without a line number that do not name a real file become null; anything
                // else is taken as the file name.
                fileName = when {
                    rawJvm.isBlank() -> null
                    rawJvm == NATIVE_METHOD_LABEL -> null
                    rawJvm == UNKNOWN_SOURCE_LABEL -> null
                    else -> rawJvm
                }
            }

            currentFrames.add(
                StackFrame(
                    className = className,
                    methodName = methodName,
                    fileName = fileName,
                    lineNumber = lineNumber,
                ),
            )
        }

        // Emit the trailing thread, if any.
        flushCurrent()
        return threads
    }

    private companion object {
        const val MAIN_THREAD_NAME = "main"

        const val NATIVE_METHOD_LABEL = "Native Method"
        const val UNKNOWN_SOURCE_LABEL = "Unknown Source"

        // The optional `daemon` marker is matched but not captured.
        val THREAD_HEADER_REGEX = Regex("""^"(.+)"(?: daemon)? prio=\d+ tid=(\d+) (\S+)""")

        /**
         * Class and method are split at the last dot before the parenthesis; "<init>" and "-" are
         * allowed in method names.
         */
        val FRAME_REGEX = Regex("""^\s+at\s+([\w.$]+)\.([\w$<>-]+)\((.*)\)\s*$""")

        val FILE_LINE_REGEX = Regex("""^(.+):(-?\d+)$""")
    }
}
