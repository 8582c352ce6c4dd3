/*
 * Streaming spectrogram encoder. Every hopSize samples, addSample windows the latest 2048 samples
 * from a ring buffer, runs an in-place radix-2 FFT and appends one byte per band. toBytes then
 * rescales each band across all frames and prepends the header. The constructor precomputes the
 * window, twiddle tables and per-band bin ranges, all sized from FFT_SIZE. All buffers and
 * counters are mutable fields reused for every frame, with no locking.
 */
package app.media;

import kotlin.ranges.RangesKt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

// Encode audio samples as a simple spectrogram stream:
//   4 bytes: hop duration in microseconds, big-endian
//   1 byte: 0x20 (32 bands per frame)
//   for each frame: 32 log-spaced log-magnitude bands
//
// The encoder also rescales every band so that its loudest few percent of
// frames reach full scale, which keeps quiet and loud sources visually
// balanced.
public final class Spectrogram {
  private static final int BANDS = 32;
  private static final double MIN_HZ = 40.0;
  private static final int WINDOW_SIZE = 2048;
  /**
   * FFT_SIZE must be a power of two, because the ring-buffer mask and the bit-reversal loop rely
   * on it.
   */
  private static final int FFT_SIZE = WINDOW_SIZE;
  // About 25 columns per second.
  private static final int TARGET_COLUMNS_PER_SECOND = 25;
  private static final float SILENCE_DB = -80.0f;
  private static final float DYNAMIC_RANGE_DB = 80.0f;
  // Percentage of frames allowed above the level that is mapped to full scale.
  private static final int NOISE_PERCENTILE = 3;
  // Byte span below a band's reference level that is stretched onto 0..255.
  private static final double NORMALISED_RANGE = 133.875;

  public final int sampleRate;
  public final int hopSize;
  public final float[] inputBuffer = new float[FFT_SIZE];
  public final float[] window = new float[FFT_SIZE];
  public final float[] real = new float[FFT_SIZE];
  public final float[] imaginary = new float[FFT_SIZE];
  public final float[] cosTable = new float[FFT_SIZE / 2];
  public final float[] sinTable = new float[FFT_SIZE / 2];
  public final int[] bandStart = new int[BANDS];
  public final int[] bandEnd = new int[BANDS];
  public final ByteArrayOutputStream output = new ByteArrayOutputStream();

  public int writeIndex;
  public int sampleCounter;
  public int frameCount;

  public Spectrogram(int sampleRate) {
    this.sampleRate = sampleRate;
    // At 44100 Hz the hop is 1764 samples, giving 25 frames per second. The max keeps the hop at
    // least 1 for rates below 25.
    hopSize = Math.max(1, sampleRate / TARGET_COLUMNS_PER_SECOND);
    for (int i = 0; i < FFT_SIZE; i++) {
      // Hann window, zero at i = 0 and peaking at the middle.
      window[i] = (float)(0.5 - 0.5 *
              Math.cos((2.0 * Math.PI * i) / FFT_SIZE));
    }
    for (int i = 0; i < FFT_SIZE / 2; i++) {
      // Tables cover half a turn, which is all the butterflies read, at index pair*stride.
      cosTable[i] = (float)Math.cos((2.0 * Math.PI * i) / FFT_SIZE);
      sinTable[i] = (float)Math.sin((2.0 * Math.PI * i) / FFT_SIZE);
    }

    double minimumHz = MIN_HZ;
    // Upper edge: 16 kHz, or 47% of the sample rate when that is lower.
    double maximumHz = Math.min(16000.0, sampleRate * 0.47);
    // Bands are spaced logarithmically between the two edges.
    for (int band = 0; band < BANDS; band++) {
      // At 44100 Hz the edges are 40 and 16000 Hz, a ratio of 400, so band 0 spans about 40 to
      // 48.2 Hz.
      final double ratio = maximumHz / minimumHz;
      final double lowFrequency = Math.pow(ratio, band / (double)BANDS) * minimumHz;
      final double highFrequency = Math.pow(ratio, (band + 1.0) / BANDS) * minimumHz;
      // Bins are clamped so each band skips the DC bin, stays within FFT_SIZE/2 and is at least
      // one bin wide. Example at 44100 Hz: band 0 gets floor(1.86) = 1 and ceil(2.24) = 3, which
      // is bins 1 and 2. Narrow low bands may share bins.
      bandStart[band] = RangesKt.coerceIn((int)Math.floor(lowFrequency * FFT_SIZE / sampleRate),
              1, FFT_SIZE / 2 - 1);
      bandEnd[band] = RangesKt.coerceIn((int)Math.ceil(highFrequency * FFT_SIZE / sampleRate),
              bandStart[band] + 1, FFT_SIZE / 2);
    }
  }

  public final byte[] toBytes() {
    // With no frames there is no header either; callers get null.
    if (frameCount == 0) return null;

    byte[] frames = output.toByteArray();
    final int[] histogram = new int[256];

    for (int band = 0; band < BANDS; band++) {
      Arrays.fill(histogram, 0);
      for (int frame = 0; frame < frameCount; frame++) {
        // Frames are stored row-major at BANDS bytes each, so this gathers column band across all
        // frames.
        histogram[frames[frame * BANDS + band] & 0xff]++;
      }
      int count = 0;
      int floorValue;
      // Scans down from 255 until the loudest 3% of frames are counted; for example, 200 frames
      // stop once the count reaches 6. It stops at 0 if that is never reached.
      for (floorValue = 255; floorValue > 0; floorValue--) {
        count += histogram[floorValue];
        if (count * 100 >= frameCount * NOISE_PERCENTILE) {
          break;
        }
      }

      // floorValue maps to 255 and floorValue - 133.875 maps to 0. With floorValue 200, a raw 200
      // becomes 255 and a raw 133 becomes 127; values outside are clamped.
      final double offset = floorValue - NORMALISED_RANGE;
      for (int frame = 0; frame < frameCount; frame++) {
        final int index = frame * BANDS + band;
        final int raw = frames[index] & 0xff;
        frames[index] = (byte)RangesKt.coerceIn((int)((raw - offset) / NORMALISED_RANGE * 255), 0, 255);
      }
    }

    // Long math avoids overflow; a hop of 1764 at 44100 Hz gives 40000 microseconds.
    final int durationMicroseconds = (int)((long)hopSize * 1_000_000L / sampleRate);
    return ByteBuffer.allocate(5 + frames.length)
            .putInt(durationMicroseconds)
            .put((byte)0x20)
            .put(frames)
            .array();
  }

  public final void addSample(float sample) {
    // The mask acts as modulo FFT_SIZE. writeIndex then points at the oldest sample.
    inputBuffer[writeIndex & (FFT_SIZE - 1)] = sample;
    writeIndex++;
    sampleCounter++;
    // The first frames include the zeros the buffer starts with, until 2048 samples have arrived.
    if (sampleCounter < hopSize) return;
    sampleCounter = 0;

    for (int i = 0; i < FFT_SIZE; i++) {
      // Offset i = 0 reads the oldest sample, so the window lines up with time order.
      real[i] = inputBuffer[(writeIndex + i) & (FFT_SIZE - 1)] * window[i];
      imaginary[i] = 0f;
    }
    transform();

    for (int band = 0; band < BANDS; band++) {
      float magnitude = 0f;
      for (int bin = bandStart[band]; bin < bandEnd[band]; bin++) {
        // Takes the peak power among the band's bins, not the sum.
        magnitude = Math.max(magnitude,
                real[bin] * real[bin] + imaginary[bin] * imaginary[bin]);
      }
      // Hann-windowed unit sine peaks near N/4 in magnitude, so (N/4)^2 power maps to 0 dB. The
      // 1e-12 keeps log10 finite for silence.
      final double db = 10.0 * Math.log10(magnitude / (WINDOW_SIZE * WINDOW_SIZE / 16.0) + 1e-12);
      // -80 dB maps to 0 and 0 dB maps to 255; for example, -40 dB gives 127.
      final int value = (int)((db - SILENCE_DB) / DYNAMIC_RANGE_DB * 255.0);
      output.write(RangesKt.coerceIn(value, 0, 255));
    }
    frameCount++;
  }

  private void transform() {
    // Bit-reversal permutation: j is kept as i reversed by adding one from the top bit down, and
    // each pair is swapped once when i < j.
    for (int i = 1, j = 0; i < FFT_SIZE; i++) {
      int bit = FFT_SIZE >>> 1;
      while ((j & bit) != 0) {
        j ^= bit;
        bit >>>= 1;
      }
      j ^= bit;
      if (i < j) {
        final float tmpReal = real[i];
        real[i] = real[j];
        real[j] = tmpReal;
        final float tmpImaginary = imaginary[i];
        imaginary[i] = imaginary[j];
        imaginary[j] = tmpImaginary;
      }
    }

    // Iterative butterflies double the block size each stage; stride selects this stage's twiddles
    // from the full-size tables.
    for (int size = 2; size <= FFT_SIZE; size <<= 1) {
      final int half = size >>> 1;
      final int stride = FFT_SIZE / size;
      for (int start = 0; start < FFT_SIZE; start += size) {
        for (int pair = 0; pair < half; pair++) {
          final float cosine = cosTable[pair * stride];
          // The negated sine gives the forward-transform exponent sign.
          final float sine = -sinTable[pair * stride];
          final int evenIndex = start + pair;
          final int oddIndex = evenIndex + half;
          final float oddReal = real[oddIndex];
          final float oddImaginary = imaginary[oddIndex];
          final float tempReal = oddReal * cosine - oddImaginary * sine;
          final float tempImaginary = oddImaginary * cosine + oddReal * sine;
          real[oddIndex] = real[evenIndex] - tempReal;
          imaginary[oddIndex] = imaginary[evenIndex] - tempImaginary;
          real[evenIndex] += tempReal;
          imaginary[evenIndex] += tempImaginary;
        }
      }
    }
  }
}
