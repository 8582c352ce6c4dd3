package wakelock

/**
 * Kind 0 serves toggle, whose message is [enable]; kind 1 serves isEnabled. The reply is a list of
 * what the api returned, or of the error's class, message and cause.
 */
class ApiHandler(private val api: WakelockApi, private val kind: Int) : (Any?, (Any?) -> Unit) -> Unit {
    override fun invoke(message: Any?, reply: (Any?) -> Unit) {
        val answer = try {
            if (kind == 0) {
                api.toggle((message as List<*>)[0] as Boolean)
                listOf(null)
            } else {
                listOf(api.isEnabled())
            }
        } catch (e: Exception) {
            listOf(e.javaClass.simpleName, e.toString(), e.cause?.toString())
        }
        reply(answer)
    }
}
