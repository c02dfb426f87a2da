package unnamed;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Image downloader for the image loader. Offline tracks pass their media store audio URI as the
 * image address; for those the picture embedded in the audio file is returned. Every other address
 * is read as usual.
 */
public class EmbeddedArtDownloader extends BaseImageDownloader {
  public static final String TAG = EmbeddedArtDownloader.class.getSimpleName();

  public EmbeddedArtDownloader(Context context) {
    super(context);
  }

  @Override
  protected InputStream getStreamFromContent(String imageUri, Object extra) throws FileNotFoundException {
    if (!isAudioUri(imageUri)) {
      return super.getStreamFromContent(imageUri, extra);
    }
    byte[] picture = null;
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(context, Uri.parse(imageUri));
      picture = retriever.getEmbeddedPicture();
    } catch (RuntimeException e) {
      Logger.debug(TAG, "=====>no embedded art for " + imageUri + ": " + e.getMessage());
    } finally {
      try {
        retriever.release();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Without a picture the loader shows the fallback image of its display options.
    if (picture == null || picture.length == 0) {
      throw new FileNotFoundException("No embedded picture in " + imageUri);
    }
    return new ByteArrayInputStream(picture);
  }

  private static boolean isAudioUri(String imageUri) {
    return imageUri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())
        || imageUri.startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString());
  }
}
