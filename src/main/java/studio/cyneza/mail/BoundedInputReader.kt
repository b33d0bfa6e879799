/*
 * Copies a stream into memory but stops at maxBytes, so a longer source is cut off silently rather
 * than rejected.
 */
package studio.cyneza.mail

import java.io.ByteArrayOutputStream
import java.io.InputStream

object BoundedInputReader {
    fun read(input: InputStream, maxBytes: Int): ByteArray {
        require(maxBytes > 0) { "A positive byte limit is required." }
        val output = ByteArrayOutputStream(minOf(maxBytes, DEFAULT_BUFFER_SIZE))
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (output.size() < maxBytes) {
            // Each read asks only for the remaining allowance, so the output never grows past
            // maxBytes.
            val read = input.read(buffer, 0, minOf(buffer.size, maxBytes - output.size()))
            if (read < 0) break
            // A zero-length read loops again instead of ending the copy.
            if (read != 0) output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }
}
