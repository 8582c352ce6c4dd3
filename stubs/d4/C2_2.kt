// Stand-in for the Flutter engine's method call: b is the method name, c the arguments, and s(key)
// one named argument of a map of arguments.
package d4

class C2_2(val b: String?, val c: Any?) {
    fun s(key: String): Any? = (c as? Map<*, *>)?.get(key)
}
