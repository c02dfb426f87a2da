package music.dzu.musicplayer.view;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The artwork behind the header of a detail screen: imageView, which fills layout. Not a View
 * itself; it only drives imageView. After release() every call does nothing, so a screen that is
 * being destroyed is not touched by a late load.
 */
public class ArtworkHeaderView {
    private Activity activity;
    private ImageView imageView;
    private DisplayImageOptions options;

    /**
     * layout is the header box that imageView fills; its size comes from the layout file, so it is
     * not kept.
     */
    public ArtworkHeaderView(Activity activity, RelativeLayout layout, ImageView imageView, DisplayImageOptions options) {
        this.activity = activity;
        this.imageView = imageView;
        this.options = options;
    }

    /**
     * Shows the image at url (http, file://, assets:// or content:// as the ImageLoader reads them).
     */
    public void loadArtwork(String url) {
        if (imageView != null && !activity.isFinishing()) {
            ImageLoader.getInstance().displayImage(url, imageView, options);
        }
    }

    /**
     * Shows the drawable resId. With cancelLoading, a display of imageView still pending in the
     * ImageLoader is cancelled first, so it cannot replace the default afterwards.
     */
    public void setDefaultArtwork(int resId, boolean cancelLoading) {
        if (imageView != null) {
            if (cancelLoading) {
                ImageLoader.getInstance().cancelDisplayTask(imageView);
            }
            imageView.setImageResource(resId);
        }
    }

    public void release() {
        if (imageView != null) {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
        }
        imageView = null;
        activity = null;
        options = null;
    }
}
