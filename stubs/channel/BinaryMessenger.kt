// Stand-in for the Flutter engine's binary messenger: routes a channel name to the handler set for
// it. Messages pass as objects; there is no byte encoding.
package channel

import events.Listener

class BinaryMessenger {
    private val handlers = HashMap<String, Any>()

    fun setMethodCallHandler(channel: String, handler: MethodCallHandler?) = setHandler(channel, handler)

    fun setStreamHandler(channel: String, handler: Listener?) = setHandler(channel, handler)

    fun setMessageHandler(channel: String, handler: ((Any?, (Any?) -> Unit) -> Unit)?) = setHandler(channel, handler)

    private fun setHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A method call on a method channel; a channel with no handler answers notImplemented. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: ResultCallback) {
        val handler = handlers[channel] as? MethodCallHandler ?: return result.notImplemented()
        handler.onMethodCall(result, MethodCall(method, arguments))
    }

    /** Starts (sink set) or ends (sink null) listening on an event channel. */
    fun listen(channel: String, arguments: Any?, sink: EventSink?) {
        val handler = handlers[channel] as Listener
        if (sink != null) handler.onAttach(arguments, sink) else handler.onDetach(arguments)
    }

    /** A message on a basic message channel; a channel with no handler replies null. */
    @Suppress("UNCHECKED_CAST")
    fun send(channel: String, message: Any?, reply: (Any?) -> Unit) {
        val handler = handlers[channel] as ((Any?, (Any?) -> Unit) -> Unit)? ?: return reply(null)
        handler(message, reply)
    }
}
