// Stand-in for the Flutter engine's event sink of an event channel.
package channel

interface EventSink {
    fun success(event: Any?)
}
