package music.dzu.musicplayer.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView drawn with the icon font in assets (fonts/MaterialDesignIcons.ttf). Callers set the icon
 * strings (through Html.fromHtml) and colours on it like on any TextView.
 */
public class MaterialDesignIconView extends AppCompatTextView {
    private static final String FONT_PATH = "fonts/MaterialDesignIcons.ttf";
    /**
     * Loaded from the assets on first use and shared by every icon view after that.
     */
    private static Typeface iconTypeface;

    public MaterialDesignIconView(Context context) {
        super(context);
        setTypeface(getIconTypeface(context));
    }

    public MaterialDesignIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getIconTypeface(context));
    }

    private static synchronized Typeface getIconTypeface(Context context) {
        if (iconTypeface == null) {
            iconTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_PATH);
        }
        return iconTypeface;
    }
}
