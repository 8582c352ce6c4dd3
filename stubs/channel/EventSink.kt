// Stand-in for the Flutter engine's event sink of an event channel.
package channel

fun interface EventSink {
    fun success(event: Any?)
}
