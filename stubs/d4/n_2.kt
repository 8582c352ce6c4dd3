// Stand-in for the Flutter engine's method-call handler of a method channel.
package d4

import channel.ResultCallback

interface n_2 {
    fun s(result: ResultCallback, call: C2_2)
}
