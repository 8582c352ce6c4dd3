// Stand-in for the Flutter engine's basic message channel. Messages pass as objects, so the codec
// is kept and not applied.
package channel

class MessageChannel(
    private val messenger: BinaryMessenger,
    private val name: String,
    val codec: MessageCodec,
    val taskQueue: Any?,
    val flags: Int,
) {
    fun setHandler(handler: ((Any?, (Any?) -> Unit) -> Unit)?) = messenger.setMessageHandler(name, handler)
}

/** Stand-in for the engine's message codec: messages are not encoded here. */
open class MessageCodec
