package wakelock

import channel.MessageCodec

/** Makes the message codec of the wakelock channels. */
class CodecFactory(private val kind: Int) : () -> MessageCodec {
    override fun invoke(): MessageCodec = MessageCodec()
}
