/*
 * Extends the standard message codec with three type tags: 128 for points, 129 for results and 130
 * for updates. Each of these objects travels as its tag byte followed by its field list.
 */
package com.fh.fh_tpl

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal object MeasureMapFlutterApiCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      128.toByte() -> {
        // If a known tag is followed by something that is not a list, this returns null instead of
        // throwing.
        return (readValue(buffer) as? List<Any?>)?.let {
          MeasureMapPoint.fromList(it)
        }
      }
      129.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          MeasureMapResult.fromList(it)
        }
      }
      130.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          MeasureMapUpdate.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  /**
   * Any other value, including the field lists written above, falls through to the standard
   * encoding.
   */
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is MeasureMapPoint -> {
        stream.write(128)
        writeValue(stream, value.toList())
      }
      is MeasureMapResult -> {
        stream.write(129)
        writeValue(stream, value.toList())
      }
      is MeasureMapUpdate -> {
        stream.write(130)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
