/*
 * Stand-in for Flutter's BasicMessageChannel: a named channel on a BinaryMessenger whose messages
 * and replies pass through the channel's codec.
 */
package io.flutter.plugin.common

class BasicMessageChannel<T>(
  private val messenger: BinaryMessenger,
  private val name: String,
  private val codec: MessageCodec<T>,
) {
  fun interface Reply<T> {
    fun reply(reply: T?)
  }

  fun interface MessageHandler<T> {
    fun onMessage(message: T?, reply: Reply<T>)
  }

  fun send(message: T?, callback: Reply<T>?) {
    messenger.send(name, codec.encodeMessage(message), callback?.let { cb ->
      BinaryMessenger.BinaryReply { cb.reply(codec.decodeMessage(it)) }
    })
  }

  fun setMessageHandler(handler: MessageHandler<T>?) {
    messenger.setMessageHandler(name, handler?.let { h ->
      BinaryMessenger.BinaryMessageHandler { message, reply ->
        h.onMessage(codec.decodeMessage(message)) { reply.reply(codec.encodeMessage(it)) }
      }
    })
  }
}
