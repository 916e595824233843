/*
 * Sends measurement updates, final results and errors from Kotlin to Dart, each over its own named
 * channel using the shared codec. Each call builds a fresh channel, wraps its arguments in a list
 * and runs the callback once Dart replies, ignoring the reply value.
 */
package com.fh.fh_tpl

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Generated class from Pigeon that represents Flutter messages that can be called from Kotlin.
 */
@Suppress("UNCHECKED_CAST", "ArrayInDataClass", "RedundantVisibilityModifier", "RemoveRedundantQualifierName", "UnusedImport")
class MeasureMapFlutterApi(private val binaryMessenger: BinaryMessenger) {
  companion object {
    /** The codec used by MeasureMapFlutterApi. */
    val codec: MessageCodec<Any?> by lazy {
      MeasureMapFlutterApiCodec
    }
  }
  fun onMeasureUpdate(updateArg: MeasureMapUpdate, callback: () -> Unit)
   {
    val channelName = "dev.flutter.pigeon.measure_map_pigeon.MeasureMapFlutterApi.onMeasureUpdate"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    // The one-element list makes the codec write the update's type tag followed by its field list.
    channel.send(listOf(updateArg)) {
      callback()
    }
  }
  fun onMeasureResult(resultArg: MeasureMapResult, callback: () -> Unit)
   {
    val channelName = "dev.flutter.pigeon.measure_map_pigeon.MeasureMapFlutterApi.onMeasureResult"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(resultArg)) {
      callback()
    }
  }
  fun onMeasureError(codeArg: String, messageArg: String, callback: () -> Unit)
   {
    val channelName = "dev.flutter.pigeon.measure_map_pigeon.MeasureMapFlutterApi.onMeasureError"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    // The code and message are sent as two plain strings, which the standard encoding handles
    // without a custom tag.
    channel.send(listOf(codeArg, messageArg)) {
      callback()
    }
  }
}
