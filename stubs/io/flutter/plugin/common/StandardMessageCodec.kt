/*
 * Stand-in for Flutter's StandardMessageCodec: a binary encoding of null, booleans, Int, Long,
 * Double, String, List and Map, each as a type byte and its little-endian body. Subclasses add
 * their own types by overriding writeValue and readValueOfType.
 */
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class StandardMessageCodec : MessageCodec<Any?> {
  override fun encodeMessage(message: Any?): ByteBuffer? {
    if (message == null) return null
    val stream = ByteArrayOutputStream()
    writeValue(stream, message)
    val bytes = stream.toByteArray()
    return ByteBuffer.allocateDirect(bytes.size).put(bytes).apply { flip() }
  }

  override fun decodeMessage(message: ByteBuffer?): Any? {
    if (message == null) return null
    message.order(ByteOrder.LITTLE_ENDIAN)
    val value = readValue(message)
    require(!message.hasRemaining()) { "Message corrupted" }
    return value
  }

  /**
   * Byte, Short and Float values throw here, unlike Flutter's codec, which writes them as INT or
   * DOUBLE.
   */
  open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    when (value) {
      null -> stream.write(NULL.toInt())
      true -> stream.write(TRUE.toInt())
      false -> stream.write(FALSE.toInt())
      is Int -> { stream.write(INT.toInt()); writeBytes(stream, 4) { putInt(value) } }
      is Long -> { stream.write(LONG.toInt()); writeBytes(stream, 8) { putLong(value) } }
      is Double -> { stream.write(DOUBLE.toInt()); writeBytes(stream, 8) { putDouble(value) } }
      is String -> {
        stream.write(STRING.toInt())
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeSize(stream, bytes.size)
        stream.write(bytes)
      }
      is List<*> -> {
        stream.write(LIST.toInt())
        writeSize(stream, value.size)
        value.forEach { writeValue(stream, it) }
      }
      is Map<*, *> -> {
        stream.write(MAP.toInt())
        writeSize(stream, value.size)
        value.forEach { (k, v) -> writeValue(stream, k); writeValue(stream, v) }
      }
      else -> throw IllegalArgumentException("Unsupported value: $value of type ${value.javaClass}")
    }
  }

  fun readValue(buffer: ByteBuffer): Any? {
    require(buffer.hasRemaining()) { "Message corrupted" }
    return readValueOfType(buffer.get(), buffer)
  }

  open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    buffer.order(ByteOrder.LITTLE_ENDIAN)
    return when (type) {
      NULL -> null
      TRUE -> true
      FALSE -> false
      INT -> buffer.int
      LONG -> buffer.long
      // Doubles are read with no padding here, unlike Flutter, which aligns them to eight bytes.
      DOUBLE -> buffer.double
      STRING -> ByteArray(buffer.int).also { buffer.get(it) }.toString(Charsets.UTF_8)
      LIST -> List(buffer.int) { readValue(buffer) }
      MAP -> (0 until buffer.int).associate { readValue(buffer) to readValue(buffer) }
      else -> throw IllegalArgumentException("Message corrupted: type $type")
    }
  }

  /**
   * Sizes are always a four-byte int in this stub, unlike Flutter's codec, which uses one byte
   * below 254 and a marker byte for larger sizes.
   */
  private fun writeSize(stream: ByteArrayOutputStream, size: Int) = writeBytes(stream, 4) { putInt(size) }

  private fun writeBytes(stream: ByteArrayOutputStream, size: Int, put: ByteBuffer.() -> Unit) {
    stream.write(ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(put).array())
  }

  private companion object {
    const val NULL: Byte = 0
    const val TRUE: Byte = 1
    const val FALSE: Byte = 2
    const val INT: Byte = 3
    const val LONG: Byte = 4
    const val DOUBLE: Byte = 6
    const val STRING: Byte = 7
    const val LIST: Byte = 12
    const val MAP: Byte = 13
  }
}
