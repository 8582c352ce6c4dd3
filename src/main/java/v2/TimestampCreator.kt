/*
 * Rebuilds a Timestamp by reading seconds then nanoseconds, the same order writeToParcel uses,
 * through the validating constructor. newArray returns an array of nulls.
 */
package v2

import android.os.Parcel
import android.os.Parcelable

internal class TimestampCreator : Parcelable.Creator<Timestamp> {
    override fun createFromParcel(source: Parcel): Timestamp {
        val seconds = source.readLong()
        val nanoseconds = source.readInt()
        return Timestamp(nanoseconds, seconds)
    }

    override fun newArray(size: Int): Array<Timestamp?> {
        return arrayOfNulls(size)
    }
}
