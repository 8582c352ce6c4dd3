/*
 * A Robolectric test that reads the script file named by the script system property, runs its
 * lines through a new Host with the device shadows installed, then shuts the media provider down.
 */
package example

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start: runs the script named by -Dscript=FILE against MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceScanner::class, DeviceFrames::class, DeviceExtractor::class, DevicePip::class, DeviceImageDecoder::class])
class HostExample {
    @Test
    fun run() {
        val host = Host()
        host.script(File(System.getProperty("script") ?: error("give -Dscript=FILE")).readLines())
        host.provider.shutdown()
    }
}
