// Stand-in for the Flutter engine's stream handler of an event channel.
package events

import channel.EventSink

interface Listener {
    fun onAttach(arguments: Any?, sink: EventSink)

    fun onDetach(arguments: Any?)
}
