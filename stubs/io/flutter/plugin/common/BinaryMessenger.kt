/*
 * Stand-in for Flutter's BinaryMessenger, which the host (the Flutter engine) implements: it sends
 * a named channel's bytes to Dart with an optional reply and takes Dart's messages for a channel.
 */
package io.flutter.plugin.common

import java.nio.ByteBuffer

interface BinaryMessenger {
  fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

  fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

  fun interface BinaryReply {
    fun reply(reply: ByteBuffer?)
  }

  fun interface BinaryMessageHandler {
    fun onMessage(message: ByteBuffer?, reply: BinaryReply)
  }
}
