/*
 * An interface with two operations, release and kill, for implementers.
 */
package host

interface ProcessHandler {
    fun release()

    fun kill()
}
