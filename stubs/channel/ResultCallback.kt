// Stand-in for the Flutter engine's reply to a method call.
package channel

interface ResultCallback {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
}
