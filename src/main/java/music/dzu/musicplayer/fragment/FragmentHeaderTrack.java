/*
 * Shows one header track, chosen by an "index" argument, as artwork with its title and singer, and
 * starts it when the artwork is tapped. readArguments stores the index. setupViews looks the index
 * up in the data manager's header track list and fills the views. If the index is negative or past
 * the end of the list, or the entry is null, the views keep their layout defaults.
 */
package music.dzu.musicplayer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import music.dzu.musicplayer.MainActivity;
import music.dzu.musicplayer.R;
import music.dzu.musicplayer.abtractclass.fragment.DBFragment;
import music.dzu.musicplayer.model.TrackObject;

import unnamed.AdapterConstants;
import unnamed.StringUtils;

public class FragmentHeaderTrack extends DBFragment implements AdapterConstants {
    public static final String TAG = FragmentHeaderTrack.class.getSimpleName();

    /**
     * -1 means no index was passed, and setupViews then skips all binding.
     */
    private int index = -1;
    private TrackObject track;

    private ImageView artworkView;
    private TextView titleView;
    private TextView authorView;

    private MainActivity mainActivity;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_header_track, container, false);
    }

    @Override
    public void setupViews() {
        setRetained(true);
        mainActivity = (MainActivity) getActivity();

        artworkView = (ImageView) rootView.findViewById(R.id.img_photo);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        titleView.setTypeface(mainActivity.titleTypeface);
        authorView = (TextView) rootView.findViewById(R.id.tv_singer);
        authorView.setTypeface(mainActivity.titleTypeface);

        if (index >= 0) {
            final ArrayList<TrackObject> arr = mainActivity.dataManager.getHeaderTracks();
            // Checking index against the list size keeps arr.get below from throwing when the list
            // is shorter than the index the fragment was created with.
            if (arr == null || arr.size() <= 0 || index >= arr.size()) {
                return;
            }

            track = arr.get(index);
            if (track == null) {
                return;
            }

            String url = track.getArtworkUrl();
            // With no artwork URL, a bundled placeholder image is shown instead.
            if (!StringUtils.isEmpty(url)) {
                ImageLoader.getInstance().displayImage(url, artworkView, mainActivity.rectImageOptions);
            } else {
                artworkView.setImageResource(R.drawable.ic_rect_music_default);
            }

            // url is reused for the title and then for the author. An empty value hides its view
            // rather than showing blank text.
            url = track.getTitle();
            if (!StringUtils.isEmpty(url)) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(url);
            } else {
                titleView.setVisibility(View.GONE);
            }

            url = track.getAuthor();
            if (!StringUtils.isEmpty(url)) {
                authorView.setVisibility(View.VISIBLE);
                authorView.setText(url);
            } else {
                authorView.setVisibility(View.GONE);
            }

            artworkView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The whole header list is passed along with the tapped track, not only the
                    // track itself.
                    mainActivity.checkInternetForTrack(track, arr, true);
                }
            });
        }
    }

    @Override
    public void readArguments() {
        super.readArguments();

        // A missing key gives -1, so setupViews binds nothing.
        index = getArguments().getInt("index", -1);
    }
}
