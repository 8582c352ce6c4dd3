// The device's image decoder for thumbnails. Robolectric's legacy decoder can neither open a file
// descriptor, which ContentResolver.loadThumbnail hands it, nor tell a sampled size: the descriptor
// is read as a stream, and a sampled size is the image's size divided by the sample size.
package example;

import android.graphics.ImageDecoder;
import android.util.Size;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;

@Implements(ImageDecoder.class)
public class DeviceImageDecoder extends ShadowImageDecoder {
  private static final Map<Long, Size> sizes = new HashMap<>();

  @Implementation
  protected static ImageDecoder nCreate(
      FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
    ImageDecoder decoder = nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, source);
    sizes.put(
        ReflectionHelpers.<Long>getField(decoder, "mNativePtr"),
        new Size(ReflectionHelpers.<Integer>getField(decoder, "mWidth"), ReflectionHelpers.<Integer>getField(decoder, "mHeight")));
    return decoder;
  }

  @Implementation
  protected static Size nGetSampledSize(long nativePtr, int sampleSize) {
    Size size = sizes.get(nativePtr);
    return new Size(
        (size.getWidth() + sampleSize - 1) / sampleSize, (size.getHeight() + sampleSize - 1) / sampleSize);
  }
}
