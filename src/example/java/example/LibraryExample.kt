/*
 * Exercises library classes one at a time on the test thread and prints what each gives back.
 * Timestamp is checked before the epoch, across a parcel, with out-of-range nanos and in
 * comparison. The two auth option types print their request data and priority. The error type
 * keeps its fields and a nested cause. Tasks and listeners are run or attached directly, and their
 * callbacks print.
 */
package example

import android.graphics.Typeface
import android.os.Parcel
import android.os.Process
import app.auth.IdTokenOptions
import app.auth.ServerAuthOptions
import app.errors.MissingFieldsException
import app.media.BooleanResultTask
import app.media.ListenerHolder
import app.media.MediaScanListener
import app.media.ObjectResultTask
import app.media.ProcessKiller
import java.util.Date
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess
import state.StateHolder
import v2.Timestamp

/** The library pieces, each used the way its caller uses it: mvn -q test -Dtest=LibraryExample */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    @Test
    fun run() {
        // Date(-1500) lies before the epoch. The parcel is rewound to position 0 so that CREATOR
        // reads back what was written.
        val t = Timestamp(Date(-1500))
        val parcel = Parcel.obtain().apply { t.writeToParcel(this, 0); setDataPosition(0) }
        println("Timestamp(Date(-1500)) = $t, toDate ${t.toDate().time} ms, after a parcel equal: ${Timestamp.CREATOR.createFromParcel(parcel) == t}")
        // runCatching prints the exception that is thrown, or null when none is.
        println("Timestamp(1000000000, 0): ${runCatching { Timestamp(1_000_000_000, 0) }.exceptionOrNull()}")
        println("Timestamp(0, 2) > Timestamp(999999999, 1): ${Timestamp(0, 2) > Timestamp(999_999_999, 1)}")
        val id = IdTokenOptions("client", "nonce", "token")
        println("IdTokenOptions: ${id.requestData}, priority ${id.priority}")
        val server = ServerAuthOptions("client", null, true, true)
        println("ServerAuthOptions: ${server.requestData}, priority ${server.priority}")
        println("ServerAuthOptions(\"\"): ${runCatching { ServerAuthOptions("", null, true, true) }.exceptionOrNull()}")
        val e = MissingFieldsException(listOf("title"), "title missing", MissingFieldsException(listOf("id")))
        println("MissingFieldsException: ${e.missingFields}, ${e.message}, cause ${(e.cause as MissingFieldsException).missingFields}")
        // ShadowProcess records the kill of this process's pid rather than ending the test.
        ProcessKiller().kill()
        println("ProcessKiller.kill: own process killed ${ShadowProcess.wasKilled(Process.myPid())}")
        val holder = ListenerHolder().apply { onAttach(null) { println("event $it") } }
        println("ListenerHolder keeps a sink: ${holder.target != null}")
        holder.onDetach(null)
        println("after detach: ${holder.target}")
        // The task runs on this thread, so its callback prints before the next line.
        ObjectResultTask(1, fonts.FontCallback { println("font loaded: ${it == Typeface.SERIF}") }, Typeface.SERIF).run()
        val state = StateHolder().also { BooleanResultTask(it, true, 2).run() }
        println("BooleanResultTask set state.data.flag: ${state.state.data.flag}")
        MediaScanListener { println("scan completed: $it") }.onScanCompleted("/sdcard/a.mp4", null)
    }
}
