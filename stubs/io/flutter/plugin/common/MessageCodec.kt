/* Stand-in for Flutter's MessageCodec: turns a message into bytes and back. */
package io.flutter.plugin.common

import java.nio.ByteBuffer

interface MessageCodec<T> {
  fun encodeMessage(message: T?): ByteBuffer?

  fun decodeMessage(message: ByteBuffer?): T?
}
