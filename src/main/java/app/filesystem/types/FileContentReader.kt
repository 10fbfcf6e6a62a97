/*
 * Reads an input stream, whole or as a byte window, and returns its bytes as Base64 or UTF-8 text.
 * readAsString calls readWithOptions, which either skips to the position with skipFully and then
 * reads up to the length with readFully, or reads the entire stream.
 */
package app.filesystem.types

import android.util.Base64
import expo.modules.filesystem.legacy.EncodingType
import expo.modules.filesystem.legacy.ReadingOptions
import java.io.IOException
import java.io.InputStream

object FileContentReader {
  @Throws(IOException::class)
  private fun readFully(
    stream: InputStream,
    length: Int,
  ): ByteArray {
    val bytes = ByteArray(length)
    var bytesRead = 0
    // A read that returns 0 or -1 ends the loop. For example, length 10 with 4 bytes left yields a
    // 4-byte array from copyOf.
    while (bytesRead < length) {
      val result = stream.read(bytes, bytesRead, length - bytesRead)
      if (result <= 0) {
        break
      }
      bytesRead += result
    }
    return bytes.copyOf(bytesRead)
  }

  // Falls back to reading single bytes when skip() makes no progress.
  @Throws(IOException::class)
  private fun skipFully(
    stream: InputStream,
    toSkip: Long,
  ) {
    var remaining = toSkip
    while (remaining > 0) {
      val skipped = stream.skip(remaining)
      if (skipped > 0) {
        remaining -= skipped
        continue
      }
      // Reaching end of stream stops skipping without error, and the later readFully then returns
      // an empty array.
      if (stream.read() == -1) {
        break
      }
      remaining--
    }
  }

  @Throws(IOException::class)
  private fun readWithOptions(
    stream: InputStream,
    readingOptions: ReadingOptions,
  ): ByteArray {
    val length = readingOptions.length
    val position = readingOptions.position
    // Both position and length must be set. If only one is given, it is ignored and the whole
    // stream is read.
    return if (length != null && position != null) {
      skipFully(stream, position.toLong())
      readFully(stream, length)
    } else {
      stream.readBytes()
    }
  }

  @Throws(IOException::class)
  @JvmStatic
  fun readAsString(
    inputStream: InputStream,
    encodingType: EncodingType?,
    readingOptions: ReadingOptions,
  ): String {
    val bytes = readWithOptions(inputStream, readingOptions)
    // Any encoding other than BASE64, including null, decodes the bytes as UTF-8.
    return if (encodingType == EncodingType.BASE64) {
      Base64.encodeToString(bytes, Base64.NO_WRAP)
    } else {
      bytes.toString(Charsets.UTF_8)
    }
  }
}
