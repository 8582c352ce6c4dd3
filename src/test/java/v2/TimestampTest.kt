/*
 * Checks Timestamp from its outward behaviour: a pre-epoch Date splits into floored seconds and
 * non-negative nanoseconds, out-of-range nanoseconds are refused, ordering and equality agree,
 * values survive a Parcel, and toDate truncates to milliseconds.
 */
package v2

import android.os.Parcel
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimestampTest {
    @Test
    fun aPreEpochDateIsNormalisedAndSurvivesAParcel() {
        // -1500 ms is -1.5 s, so seconds floor to -2 and 500,000,000 ns are added back, keeping
        // nanoseconds non-negative.
        val t = Timestamp(Date(-1500))
        assertEquals(-2L to 500_000_000, t.seconds to t.nanoseconds)
        val parcel = Parcel.obtain()
        t.writeToParcel(parcel, 0)
        // Rewinds the parcel so that createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0)
        assertEquals(t, Timestamp.CREATOR.createFromParcel(parcel))
        assertEquals(Date(-1500), t.toDate())
    }

    @Test
    fun nanosecondsOutsideTheRangeAreRefused() {
        for (nanos in listOf(-1, 1_000_000_000)) {
            // The first argument is nanoseconds and the second is seconds, so only the nanoseconds
            // are out of range here.
            assertThrows(IllegalArgumentException::class.java) { Timestamp(nanos, 0) }
        }
        assertEquals(999_999_999, Timestamp(999_999_999, 0).nanoseconds)
    }

    @Test
    fun orderIsBySecondsThenNanosecondsAndEqualityAgrees() {
        val t = Timestamp(5, 1)
        assertTrue(Timestamp(4, 1) < t && t < Timestamp(0, 2))
        assertEquals(Timestamp(5, 1), t)
        assertEquals(Timestamp(5, 1).hashCode(), t.hashCode())
        // Seconds that differ only above the low 32 bits (1 against 4,294,967,297) must still give
        // different hashes.
        assertNotEquals(Timestamp(5, 1L + (1L shl 32)).hashCode(), t.hashCode())
    }

    @Test
    fun toDateDropsTheSubMillisecondPart() {
        // 3 s plus 1,999,999 ns is 3001.999999 ms, which truncates to Date(3001).
        assertEquals(Date(3001), Timestamp(1_999_999, 3).toDate())
    }
}
