/*
 * Contract for switching the screen-on state and reading it back.
 */
package wakelock

interface WakelockApi {
    fun toggle(enable: Boolean)

    fun isEnabled(): Boolean
}
