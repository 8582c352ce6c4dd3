package example

import android.graphics.Bitmap
import android.os.Environment
import java.io.File
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Runs the app through the host example, as the start joins it, on the device's stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceScanner::class, DeviceFrames::class, DeviceExtractor::class, DevicePip::class, DeviceImageDecoder::class])
abstract class HostBase {
    lateinit var host: Host
    val activity get() = host.activity

    @Before
    fun startHost() {
        host = Host {}
    }

    @After
    fun stopHost() = host.provider.shutdown()

    fun call(channel: String, method: String, arguments: Any? = null) = host.call(channel, method, arguments)

    /** The value of a call that replied. */
    fun value(channel: String, method: String, arguments: Any? = null): Any? =
        call(channel, method, arguments).also { assertTrue(it.label, it.done) }.value

    /** The file of a media row. */
    fun fileOf(id: String, kind: String = "video") = host.rows(kind).single { it["_id"] == id }
        .let { File(Environment.getExternalStorageDirectory(), "${it["relative_path"] ?: ""}${it["_display_name"]}") }

    fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
}
