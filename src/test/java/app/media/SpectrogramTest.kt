/*
 * Checks Spectrogram's 32 band edges, that a sine peaks in the band holding its bin, the per-band
 * rescaling to full scale, and that no frames give null.
 */
package app.media

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SpectrogramTest {
    @Test
    fun bandsRunLogarithmicallyFromFortyHertzToTheUpperEdge() {
        val s = Spectrogram(44100)
        // At 44.1 kHz, band 0 covers bins 1 and 2 (the end is exclusive), and the last band ends
        // at bin 744.
        assertEquals(listOf(1, 3), listOf(s.bandStart[0], s.bandEnd[0]))
        assertEquals(744, s.bandEnd[31])
        assertTrue((0 until 32).all { s.bandEnd[it] > s.bandStart[it] && (it == 0 || s.bandStart[it] >= s.bandStart[it - 1]) })
        // Below 34 kHz the upper edge is 47% of the rate.
        assertEquals(963, Spectrogram(8000).bandEnd[31])
    }

    @Test
    fun aSineIsLoudestInTheBandThatHoldsItsBin() {
        val s = Spectrogram(44100)
        // 8820 samples are 0.2 s of a 3 kHz tone at half amplitude.
        repeat(8820) { s.addSample((0.5 * Math.sin(2 * Math.PI * 3000 * it / 44100)).toFloat()) }
        // The bin is 3000*2048/44100, which is 139 in integer division.
        val band = (0 until 32).single { 3000 * 2048 / 44100 in s.bandStart[it] until s.bandEnd[it] }
        // Frame 2 is bytes 64 to 95, read as unsigned values.
        val frame = s.output.toByteArray().copyOfRange(32 * 2, 32 * 3).map { it.toInt() and 0xff }
        assertEquals(band, frame.indexOf(frame.max()))
        assertEquals(8820 / s.hopSize, s.frameCount)
    }

    @Test
    fun eachBandIsRescaledSoItsLoudestThreePercentReachFullScale() {
        val s = Spectrogram(44100)
        // Band 0 rises from 0 to 99 across frames, and every other band stays at 200.
        repeat(100) { frame -> repeat(32) { s.output.write(if (it == 0) frame else 200) } }
        s.frameCount = 100
        val bands = s.toBytes()!!.drop(5).map { it.toInt() and 0xff }
        // Frame 0 maps to 70 and frame 96 to 253. Frames 97 to 99, the top 3 of 100, reach 255.
        assertEquals(listOf(70, 253, 255, 255), listOf(0, 96, 97, 99).map { bands[it * 32] })
        assertTrue(bands.filterIndexed { i, _ -> i % 32 != 0 }.all { it == 255 })
    }

    @Test
    fun noFramesGiveNull() {
        assertNull(Spectrogram(44100).toBytes())
    }
}
