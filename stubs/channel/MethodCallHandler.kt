// Stand-in for the Flutter engine's method-call handler of a method channel.
package channel

interface MethodCallHandler {
    fun onMethodCall(result: ResultCallback, call: MethodCall)
}
