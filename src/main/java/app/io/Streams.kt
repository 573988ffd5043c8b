/*
 * Extension helpers that read a URL's bytes, a Reader's whole text, or a Reader's lines one at a
 * time. readText builds on copyTo, which moves chars into a Writer through one reused buffer.
 * forEachLine builds on lineSequence, which wraps the reader in a LineReader that can be used only
 * once.
 */
package app.io

import java.io.BufferedReader
import java.io.Reader
import java.io.StringWriter
import java.io.Writer
import java.net.URL

/**
 * use closes the stream even when reading throws.
 */
fun URL.readBytes(): ByteArray = openStream().use {
    it.readBytes()
}

/**
 * Leaves the reader open; the caller still owns it.
 */
fun Reader.readText(): String {

    val buffer = StringWriter()
    copyTo(buffer)
    return buffer.toString()
}

fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {

    var charsCopied: Long = 0
    val buffer = CharArray(bufferSize)
    var chars = read(buffer)
    // read returns -1 only at end of input; a read of 0 chars writes nothing and loops again.
    while (chars >= 0) {
        out.write(buffer, 0, chars)
        charsCopied += chars
        chars = read(buffer)
    }
    // With the default 8192-char buffer, 10000 chars are written as 8192 and then 1808, and 10000
    // is returned.
    return charsCopied
}

// The reader is closed afterwards, also when it already was a BufferedReader
fun Reader.forEachLine(action: (String) -> Unit): Unit =
    buffered().use { it.lineSequence().forEach(action) }

fun BufferedReader.lineSequence(): Sequence<String> {
    // The sequence can be iterated only once; a second pass throws IllegalStateException.
    return LineReader(this).constrainOnce()
}

/** Reads the lines of a BufferedReader one at a time. */
private class LineReader(private val reader: BufferedReader) : Sequence<String> {
    override fun iterator(): Iterator<String> = object : Iterator<String> {
        private var nextValue: String? = null
        private var done = false

        // Reads one line ahead and keeps it in nextValue, so repeated hasNext calls do not use up
        // lines. Once readLine gives null, done stops any further reads.
        override fun hasNext(): Boolean {
            if (nextValue == null && !done) {
                nextValue = reader.readLine()
                if (nextValue == null) done = true
            }
            return nextValue != null
        }

        override fun next(): String {
            if (!hasNext()) throw NoSuchElementException()
            // Clearing nextValue makes the next hasNext read a fresh line.
            return nextValue!!.also { nextValue = null }
        }
    }
}
