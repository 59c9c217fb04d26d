package com.melderia.syncplay

import java.io.BufferedInputStream
import java.io.InputStream

/**
 * A [BufferedInputStream] that can tell you how many bytes are already read ahead.
 */
class PeekableInputStream(inp: InputStream) : BufferedInputStream(inp, 8192) {
    val buffered: Int
        /**
         * Unread bytes already in the buffer, synchronized like BufferedInputStream's reads.
         */
        @Synchronized get() = count - pos
}
