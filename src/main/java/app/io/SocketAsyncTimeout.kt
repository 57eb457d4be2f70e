/*
 * An okio AsyncTimeout that, when the deadline passes, closes its socket so any blocked read or
 * write fails, and reports timeouts as SocketTimeoutException carrying the given cause.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.io

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Level
import java.util.logging.Logger

import okio.AsyncTimeout
import okio.isAndroidGetsocknameError

private val logger = Logger.getLogger("okio.Okio")

internal class SocketAsyncTimeout(
    private val socket: Socket
) : AsyncTimeout() {

    public override fun newTimeoutException(cause: IOException?): IOException {
        return SocketTimeoutException("timeout").apply {
            if (cause != null) initCause(cause)
        }
    }

    public override fun timedOut() {
        try {
            socket.close()
        } catch (e: Exception) {
            logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
        } catch (e: AssertionError) {
            // Only the Android getsockname AssertionError is logged like other close failures; any
            // other AssertionError is rethrown.
            if (!e.isAndroidGetsocknameError) throw e
            logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
        }
    }
}
