// Stand-in for the Flutter engine's method call: the method name, its arguments, and argument(key)
// one named argument of a map of arguments.
package channel

class MethodCall(val method: String?, val arguments: Any?) {
    fun argument(key: String): Any? = (arguments as? Map<*, *>)?.get(key)
}
