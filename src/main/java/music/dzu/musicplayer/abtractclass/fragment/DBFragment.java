package music.dzu.musicplayer.abtractclass.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Base of every screen fragment. It reads the arguments on create, inflates the layout through
 * onInflateLayout and then calls setupViews. A page loads its data once: loadData runs when the
 * page is ready to load (set by setLoadOnStart or by being selected) and marks it loaded itself.
 */
public abstract class DBFragment extends Fragment {

    protected View rootView;
    /**
     * Child fragments of a pager inside this fragment, created by createFragmentList.
     */
    protected ArrayList<Fragment> fragments;
    private boolean loaded;
    private boolean readyToLoad;

    public abstract View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void setupViews();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = onInflateLayout(inflater, container, savedInstanceState);
        setupViews();
        return rootView;
    }

    /**
     * Subclasses read getArguments() here; it runs before the view exists.
     */
    public void readArguments() {
    }

    /**
     * Loads the page's data. Overrides check and set isLoaded themselves.
     */
    public void loadData() {
    }

    /**
     * Called by the activity when the page's tab is chosen: the first time it loads, later it is
     * only told that it shows again.
     */
    public void onSelected() {
        setLoadOnStart(true);
        if (isLoaded()) {
            onVisibilityChanged(true);
        } else {
            loadData();
        }
    }

    public void onVisibilityChanged(boolean visible) {
    }

    /**
     * A loaded page is told that it shows again once the network is back, so it can fill what
     * it could not load offline.
     */
    public void onNetworkChanged(boolean available) {
        if (available && isLoaded()) {
            onVisibilityChanged(true);
        }
    }

    public void onRefresh() {
        reloadData();
    }

    /**
     * Loads the page again from scratch.
     */
    public void reloadData() {
        setLoaded(false);
        loadData();
    }

    /**
     * Redraws the shown data without loading it again.
     */
    public void refreshAdapter() {
    }

    public void onFavoriteChanged(long trackId, boolean isFavorite) {
    }

    /**
     * Returns true when the fragment used the back key itself.
     */
    public boolean handleBackPressed() {
        return false;
    }

    public void createFragmentList() {
        fragments = new ArrayList<>();
    }

    public void setRetained(boolean retained) {
        setRetainInstance(retained);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isReadyToLoad() {
        return readyToLoad;
    }

    public void setLoadOnStart(boolean readyToLoad) {
        this.readyToLoad = readyToLoad;
    }
}
