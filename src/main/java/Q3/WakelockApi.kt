package Q3

interface WakelockApi {
    fun toggle(enable: Boolean)

    fun isEnabled(): Boolean
}
