/*
 * Tests the app.io helpers built on okio. Stream-backed sources and sinks wrapped in buffers must
 * copy bytes unchanged, and the blackhole sink must take bytes without producing output. The use
 * extension must close its resource. If only the close fails, use throws that failure. If the
 * block also fails, the close failure is attached to the block's exception as suppressed.
 */
package com.zalroria.manunited

import app.io.InputStreamSource
import app.io.OutputStreamSink
import app.io.blackholeSink
import app.io.buffer
import app.io.use
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import okio.Buffer
import okio.Timeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IoTest {

    @Test
    fun bufferReadsAndWritesThroughAndTheBlackholeDiscards() {
        // An okio segment holds 8192 bytes, so 20000 bytes span three segments, and both the read
        // and the write cross segment boundaries.
        val bytes = ByteArray(20000) { (it % 251).toByte() } // more than one segment
        val read = InputStreamSource(ByteArrayInputStream(bytes), Timeout.NONE).buffer().use { it.readByteArray() }
        assertArrayEquals(bytes, read)

        val out = ByteArrayOutputStream()
        // The buffered bytes reach the stream by the time use closes the sink. "é" is two bytes in
        // UTF-8, so the expected tail is three bytes long, matching toByteArray's UTF-8 default.
        OutputStreamSink(out, Timeout.NONE).buffer().use { it.write(bytes).writeUtf8("é!") }
        assertArrayEquals(bytes + "é!".toByteArray(), out.toByteArray())

        val data = Buffer().writeUtf8("discard me")
        // writeAll drains its source. The emptied buffer shows that the bytes were consumed even
        // though they went nowhere.
        blackholeSink().buffer().use { it.writeAll(data) }
        assertEquals(0L, data.size)
    }

    @Test
    fun useClosesAndReportsAFailedClose() {
        // One local class covers all three cases: it records that close ran and throws from close
        // only when fails is true.
        class Res(val fails: Boolean) : Closeable {
            var closed = false
            override fun close() { closed = true; if (fails) throw IOException("close") }
        }
        val ok = Res(false)
        assertEquals("x", ok.use { "x" })
        // use passes back whatever the block returns, null included.
        assertNull(ok.use { null })
        assertTrue(ok.closed)

        // a failed close is thrown when the block succeeded ...
        val bad = Res(true)
        try { bad.use { "x" }; fail() } catch (e: IOException) { assertEquals("close", e.message) }
        assertTrue(bad.closed)

        // ... and added to the block's own failure otherwise
        val boom = IllegalStateException("block")
        val both = Res(true)
        // assertSame shows that the block's own exception instance is rethrown as it is, not
        // wrapped, with the close failure attached to it.
        try { both.use { throw boom }; fail() } catch (e: IllegalStateException) {
            assertSame(boom, e)
            assertEquals("close", e.suppressed.single().message)
        }
        assertTrue(both.closed)
    }
}
