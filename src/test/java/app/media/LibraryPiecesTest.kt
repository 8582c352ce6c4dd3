/*
 * Unit checks of small library pieces: the missing-fields exception, process killing, the
 * event-sink holder, two result tasks and the scan listener.
 */
package app.media

import android.graphics.Typeface
import android.os.Process
import app.errors.MissingFieldsException
import channel.EventSink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess
import state.StateHolder

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    @Test
    fun missingFieldsExceptionCarriesItsFieldsMessageAndCause() {
        val cause = MissingFieldsException(listOf("a"))
        val e = MissingFieldsException(listOf("b", "c"), "fields missing", cause)
        assertEquals(listOf("b", "c"), e.missingFields)
        assertEquals("fields missing", e.message)
        assertSame(cause, e.cause)
    }

    @Test
    fun processKillerEndsTheAppsOwnProcessAndReleaseDoesNothing() {
        // release must leave the process alive. Only kill ends the current pid.
        ProcessKiller().release()
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        ProcessKiller().kill()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun listenerHolderKeepsTheLastSinkUntilDetached() {
        val holder = ListenerHolder()
        val first = EventSink { }
        val last = EventSink { }
        holder.onAttach(null, first)
        // A later onAttach replaces the earlier sink, and onDetach clears it to null.
        holder.onAttach(null, last)
        assertSame(last, holder.target)
        holder.onDetach(null)
        assertNull(holder.target)
    }

    @Test
    fun resultTasksAndScanListenerHandTheirValuesOn() {
        var font: Typeface? = null
        // The task hands its typeface to the FontCallback as it is.
        ObjectResultTask(1, fonts.FontCallback { font = it }, Typeface.MONOSPACE).run()
        assertSame(Typeface.MONOSPACE, font)
        val holder = StateHolder()
        // With kind 2 and true, the holder's state flag ends up true.
        BooleanResultTask(holder, true, 2).run()
        assertTrue(holder.state.data.flag)
        var scanned: Boolean? = null
        // Even with a null uri, the listener reports true.
        MediaScanListener { scanned = it }.onScanCompleted("/sdcard/a.mp4", null)
        assertEquals(true, scanned)
    }
}
