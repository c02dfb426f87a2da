package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UrlOpener {

  /**
   * Opens the address in whatever app views it, as a new task when the context is no activity.
   */
  public static void openUrl(Context context, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    if (!(context instanceof android.app.Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }
}
