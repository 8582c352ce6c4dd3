/*
 * Holds an instant as whole seconds plus a nanosecond part, checked by TimestampValidator in both
 * constructors. It converts from and to Date, splitting negative milliseconds so the nanosecond
 * part is never negative. Ordering compares seconds first, then nanoseconds, and equals relies on
 * the same comparison. The value is parcelled as a long then an int, which TimestampCreator reads
 * back in that order.
 */
package v2

import android.os.Parcel
import android.os.Parcelable
import java.util.Date
import kotlin.reflect.KProperty1

class Timestamp : Comparable<Timestamp>, Parcelable {
    val seconds: Long
    val nanoseconds: Int

    /**
     * Nanoseconds come first and seconds second in this constructor.
     */
    constructor(nanoseconds: Int, seconds: Long) {
        TimestampValidator.validate(nanoseconds, seconds)
        this.seconds = seconds
        this.nanoseconds = nanoseconds
    }

    constructor(date: Date) {
        var seconds = date.time / 1000L
        // For -1500 ms, integer division gives -1 s and -500000000 ns. The adjustment below turns
        // these into -2 s and 500000000 ns.
        var nanos = (date.time % 1000 * 1000000).toInt()
        if (nanos < 0) {
            seconds -= 1L
            nanos += 1000000000
        }
        TimestampValidator.validate(nanos, seconds)
        this.seconds = seconds
        this.nanoseconds = nanos
    }

    private fun compareTimestamps(other: Timestamp): Int {
        val properties: Array<KProperty1<Timestamp, Comparable<*>>> =
            arrayOf(Timestamp::seconds, Timestamp::nanoseconds)
        for (property in properties) {
            @Suppress("UNCHECKED_CAST")
            val x = property.get(this) as Comparable<Any>?
            @Suppress("UNCHECKED_CAST")
            val y = property.get(other) as Comparable<Any>?
            // Identical values compare equal; a missing value sorts first
            val diff = when {
                x === y -> 0
                x == null -> -1
                y == null -> 1
                else -> x.compareTo(y)
            }
            if (diff != 0) return diff
        }
        return 0
    }

    fun toDate(): Date {
        // Nanoseconds finer than a millisecond are dropped. For example, -2 s with 500000000 ns
        // gives -1500 ms.
        return Date(seconds * 1000 + nanoseconds / 1000000)
    }

    override fun compareTo(other: Timestamp): Int = compareTimestamps(other)

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This write order must match the read order in TimestampCreator.createFromParcel.
        dest.writeLong(seconds)
        dest.writeInt(nanoseconds)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is Timestamp && compareTimestamps(other) == 0
    }

    override fun hashCode(): Int {
        // Folds the low and high 32 bits of seconds together, then mixes in nanoseconds.
        var result = (seconds.toInt() * 1369 + (seconds shr 32)).toInt()
        result = (result * 37) + nanoseconds
        return result
    }

    override fun toString(): String {
        return "Timestamp(seconds=$seconds, nanoseconds=$nanoseconds)"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Timestamp> = TimestampCreator()
    }
}
