/*
 * Turns an audio file into spectrogram bytes. MediaExtractor pulls compressed samples, a
 * MediaCodec decoder turns them into PCM, and the PCM is folded into a Spectrogram. One loop
 * alternates between feeding input until the extractor runs dry and draining output until the
 * end-of-stream flag comes back. The finally block releases the decoder and the extractor on every
 * exit, including an exception or a stale return.
 */
package app.media

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteOrder

object SpectrumExtractor {
    private const val TIMEOUT_US = 10_000L

    /**
     * Decodes the file's first audio track and feeds its samples, mixed to mono floats in -1..1, to
     * a Spectrogram. Returns its bytes, or null as soon as isStale answers true.
     */
    fun extract(path: String, isStale: () -> Boolean): ByteArray? {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            extractor.setDataSource(path)
            // The first track whose mime starts with audio/ is used. With none, this returns null
            // before any decoder exists.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            // channels is a var because an output format change can report a different channel
            // count.
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val spectrogram = Spectrogram(format.getInteger(MediaFormat.KEY_SAMPLE_RATE))
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            decoder = codec
            codec.configure(format, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                // Staleness is checked once per round, so a stale request stops within one input
                // and one output step.
                if (isStale()) return null
                if (!inputDone) {
                    val index = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        val size = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
                        // A negative size means there are no samples left. A single empty buffer
                        // carrying the end-of-stream flag is queued, and input stops.
                        if (size < 0) {
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            // sampleTime is read before advance, so it belongs to the sample just
                            // read.
                            codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (index >= 0) {
                    // 16-bit PCM, interleaved by channel.
                    val output = codec.getOutputBuffer(index)!!
                    output.position(info.offset).limit(info.offset + info.size)
                    val samples = output.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    // Each frame has one short per channel, averaged to mono. In stereo, 16384 and
                    // -16384 give 0.5 and -0.5, so the sample is 0. A trailing partial frame is
                    // dropped.
                    while (samples.remaining() >= channels) {
                        var sum = 0f
                        repeat(channels) { sum += samples.get() / 32768f }
                        spectrogram.addSample(sum / channels)
                    }
                    codec.releaseOutputBuffer(index, false)
                    // The loop ends only after the decoder hands back its end-of-stream buffer.
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
                }
            }
            return spectrogram.toBytes()
        } finally {
            decoder?.release()
            extractor.release()
        }
    }
}
