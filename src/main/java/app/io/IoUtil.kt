/*
 * Provides buffering wrappers for okio sinks and sources, a discard-everything sink, and a use
 * helper that runs a block on a Closeable then closes it, throwing the first failure with any
 * later close failure attached as suppressed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.io

import java.io.Closeable

import okio.BufferedSink
import okio.BufferedSource
import okio.RealBufferedSink
import okio.RealBufferedSource
import okio.Sink
import okio.Source

fun Sink.buffer(): BufferedSink = RealBufferedSink(this)

fun Source.buffer(): BufferedSource = RealBufferedSource(this)

fun blackholeSink(): Sink = okio.blackholeSink()


inline fun <T : Closeable?, R> T.use(block: (T) -> R): R {
    var exception: Throwable? = null

    val result = try {
        block(this)
    } catch (e: Throwable) {
        exception = e
        null
    } finally {
        try {
            // A null receiver skips closing.
            this?.close()
        } catch (closeException: Throwable) {
            if (exception == null) exception = closeException
            else exception.addSuppressed(closeException)
        }
    }

    if (exception != null) throw exception
    @Suppress("UNCHECKED_CAST")
    return result as R
}
