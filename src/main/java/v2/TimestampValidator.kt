/*
 * Rejects a nanosecond part outside 0 to 999,999,999 with IllegalArgumentException.
 */
package v2

internal object TimestampValidator {
    fun validate(nanoseconds: Int, seconds: Long) {
        require(nanoseconds in 0..999_999_999) { "Timestamp nanoseconds out of range: $nanoseconds (seconds $seconds)" }
    }
}
