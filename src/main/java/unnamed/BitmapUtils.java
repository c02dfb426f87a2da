/*
 * Decodes an image stream into a Bitmap scaled down toward a requested size. The whole stream is
 * buffered into bytes, a first bounds-only decode reads the dimensions, calculateInSampleSize
 * picks a reduction factor, and a second decode builds the pixels. Errors are logged and give
 * null.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
  public static final String TAG = BitmapUtils.class.getSimpleName();

  public static Bitmap decodeSampledBitmap(InputStream inputStream, int destWidth, int destHeight) {
    if (inputStream != null) {
      try {
        // The bytes are buffered because they are decoded twice and a stream can only be read
        // once. If this returns null, imageData.length throws, and the catch below turns that into
        // null.
        byte[] imageData = readAllBytes(inputStream);
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

        // Calculate inSampleSize
        options.inJustDecodeBounds = false;
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, destWidth, destHeight);

        // Decode bitmap with inSampleSize set
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
      } catch (Exception ex) {
        Logger.error(BitmapUtils.TAG, "--------->decodeBitmap error="+ex.getMessage());
        ex.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Reads in 4096-byte chunks until read returns -1. The stream is not closed here. Returns null
   * for null input or on an IOException.
   */
  public static byte[] readAllBytes(InputStream inputStream){
    if (inputStream != null) {
      try {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int count;
        while ((count = inputStream.read(data)) > -1) {
          outputStream.write(data, 0, count);
        }
        outputStream.flush();
        return outputStream.toByteArray();
      } catch (IOException e) {
        Logger.error(BitmapUtils.TAG, "--------->cloneInputStream error="+e.getMessage());
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Returns 1 when the image fits both bounds. For example, 800x600 against 400x300 has width >
   * height, so the result is round(600/300) = 2.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {
      // Calculate ratios of height and width to requested height and width
      if(width > height){
        inSampleSize = Math.round((float) height / (float) reqHeight);
      }else{
        inSampleSize = Math.round((float) width / (float) reqWidth);
      }
    }

    return inSampleSize;
  }

}
