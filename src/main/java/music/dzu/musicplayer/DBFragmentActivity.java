/*
 * Subclasses build their screens on this activity. onCreate, then setupActivity, setupToolbar and
 * initFragments prepare the shared state, and the rest of the screen uses it afterwards. Detail
 * screens pass through openFragment and popFragment, which keep the fragments list, mainScreen and
 * currentScreen in step with the fragment manager. Playback commands go to MusicService as intents
 * whose actions carry the package name as a prefix. Track and playlist menus call dataManager, and
 * changes are reported back through the abstract onDataChanged and onSongEvent hooks.
 */
package music.dzu.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;

import java.util.ArrayList;
import java.util.Locale;

import music.dzu.musicplayer.abtractclass.fragment.DBFragment;
import music.dzu.musicplayer.model.PlaylistObject;
import music.dzu.musicplayer.model.TrackObject;

import unnamed.AdapterConstants;
import unnamed.AppPreferences;
import unnamed.Callback;
import unnamed.DownloadListener;
import unnamed.Logger;
import unnamed.MusicLibraryManager;
import unnamed.MusicService;
import unnamed.NetworkUtils;
import unnamed.PlaybackListener;
import unnamed.PlayerController;
import unnamed.ScreenUtils;
import unnamed.StringUtils;
import unnamed.UrlOpener;

/**
 * Base of the app's activities: toolbar and search, the stack of detail fragments over the main
 * screen, fonts, the library manager, the music service's actions, and the menus and dialogs
 * that act on tracks and playlists.
 */
public abstract class DBFragmentActivity extends AppCompatActivity implements AdapterConstants {
    /**
     * Log tag used by loadAds and logEvent.
     */
    public static final String TAG = DBFragmentActivity.class.getSimpleName();

    /**
     * The rate prompt shows from this start of the app on, until the app is rated.
     */
    private static final int STARTS_BEFORE_RATE = 3;

    /**
     * Detail fragments stacked in the container, the newest last.
     */
    public ArrayList<Fragment> fragments;
    /**
     * Null until setupSearch runs, which is why closeSearch checks it first.
     */
    public SearchView searchView;
    /**
     * Set to false by openFragment and back to true by popFragment once the stack is empty; it is
     * false before any fragment is opened.
     */
    public boolean mainScreen;
    /**
     * Class name of the most recently opened fragment; popFragment leaves it unchanged.
     */
    public String currentScreen;
    /**
     * The shared library singleton, assigned in onCreate; every menu and dialog below works
     * through it.
     */
    public MusicLibraryManager dataManager;
    /**
     * Assigned in onCreate, so subclasses can use them as soon as super.onCreate returns.
     */
    public Typeface typefaceNormal, titleTypeface, subtitleTypeface;

    /**
     * Both stay 0 until setupActivity reads a non-null size.
     */
    private int screenWidth, screenHeight;
    /**
     * Only one listener is held; a later registration replaces the earlier one.
     */
    private ConnectivityListener connectivityListener;
    /**
     * Created and registered at most once, and unregistered in onDestroy.
     */
    private BroadcastReceiver connectivityReceiver;

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean available);
    }

    /**
     * Receives 9 after playlist changes, on the UI thread, and 8 after a successful song edit.
     */
    public abstract void onDataChanged(int type);

    /**
     * Called with 11 and the track id once deleteTrack completes.
     */
    public abstract void onSongEvent(int action, long songId);

    /**
     * Runs from onDestroy only when the activity is finishing.
     */
    public abstract void onAppExit();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subclasses must call this before setupActivity or any menu, because those read
        // dataManager.
        super.onCreate(savedInstanceState);
        dataManager = MusicLibraryManager.getInstance();
        typefaceNormal = Typeface.DEFAULT;
        titleTypeface = Typeface.DEFAULT_BOLD;
        subtitleTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    /**
     * Reads the screen size and, on first use, stores the language of the device's country
     * (English for any country without one). loadData then reads the genres in that language and
     * the favourite and history lists.
     */
    public void setupActivity(boolean loadData) {
        // Reads a size suited to the current orientation; a null result leaves the previous
        // values.
        int[] size = ScreenUtils.getOrientedScreenSize(this);
        if (size != null) {
            screenWidth = size[0];
            screenHeight = size[1];
        }
        // Runs only while no language is stored, so a later change of device locale does not
        // overwrite it.
        if (StringUtils.isEmpty(AppPreferences.getLanguage(this))) {
            String language = languageCodes[0];
            String country = Locale.getDefault().getCountry();
            // countryCodes and languageCodes are parallel arrays from AdapterConstants. The loop
            // does not break, so the last matching index wins; with no match the default from
            // index 0 stays.
            for (int i = 0; i < countryCodes.length; i++) {
                if (countryCodes[i].equalsIgnoreCase(country)) {
                    language = languageCodes[i];
                }
            }
            AppPreferences.setLanguage(this, language);
        }
        if (loadData) {
            // The language is stored above before this runs, so even the very first start has one
            // in place.
            dataManager.loadGenres(this);
            dataManager.initData();
        }
    }

    public void setupToolbar() {
        // The layout must already be set and must contain R.id.toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    public void setTitleRes(int resId) {
        setTitleText(getString(resId));
    }

    public void setTitleText(String title) {
        // Does nothing when there is no action bar, for example before setupToolbar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void clearElevation() {
        if (getSupportActionBar() != null) {
            // Does nothing when there is no action bar.
            getSupportActionBar().setElevation(0);
        }
    }

    /**
     * Sets the typeface on the text of every tab already added.
     */
    public void applyTabFont(TabLayout tabLayout, Typeface typeface) {
        // TabLayout's first child holds one ViewGroup per tab, and the label TextView is searched
        // among each tab's direct children.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ViewGroup tabView = (ViewGroup) tabStrip.getChildAt(i);
            for (int j = 0; j < tabView.getChildCount(); j++) {
                View child = tabView.getChildAt(j);
                if (child instanceof TextView) {
                    ((TextView) child).setTypeface(typeface);
                }
            }
        }
    }

    public void initFragments() {
        // Must run before openFragment, which reads the list without a null check. Calling it
        // again drops the tracking of fragments still held by the manager.
        fragments = new ArrayList<>();
    }

    /**
     * Adds the fragment over the current top one, which is hidden until this one is popped.
     */
    public void openFragment(String tag, int containerId, String className, int transition, Bundle args) {
        // The fragment is created from its class name with args as its arguments.
        Fragment fragment = Fragment.instantiate(this, className, args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(transition);
        // The previous top is hidden rather than removed, so it keeps its state and shows again
        // after a pop.
        if (fragments.size() > 0) {
            transaction.hide(fragments.get(fragments.size() - 1));
        }
        transaction.add(containerId, fragment, tag);
        transaction.commit();
        // Runs the transaction now, so findFragmentByTag in popFragment can find the fragment
        // right away.
        getSupportFragmentManager().executePendingTransactions();
        fragments.add(fragment);
        mainScreen = false;
        // Records which screen is on top, for example a detail fragment's class name.
        currentScreen = className;
    }

    /**
     * Removes the fragment with the tag, or the top one for a null tag, and shows the one below.
     * Returns false when there was nothing to remove.
     */
    public boolean popFragment(String tag) {
        if (fragments == null || fragments.size() == 0) {
            return false;
        }
        // A null tag takes the top entry. Otherwise the manager looks the tag up, and a fragment
        // it finds that was never added to this list makes the remove fail, so false is returned.
        Fragment fragment = tag == null ? fragments.get(fragments.size() - 1) : getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null || !fragments.remove(fragment)) {
            return false;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        // Only the new top is shown; deeper fragments stay hidden.
        if (fragments.size() > 0) {
            transaction.show(fragments.get(fragments.size() - 1));
        }
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
        // With two stacked fragments, the first pop leaves this false and the second sets it true.
        mainScreen = fragments.size() == 0;
        return true;
    }

    /**
     * Typed text goes to listener.onSuccess, a submitted query to onFailure, and opening or
     * closing the box to onStart.
     */
    public void setupSearch(Menu menu, int searchId, final DownloadListener listener) {
        // The menu item's action view must be the support SearchView, or this cast throws.
        searchView = (SearchView) menu.findItem(searchId).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                listener.onFailure(query);
                // Returning true marks the query as handled, so SearchView does not start its
                // default search.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                listener.onSuccess(newText);
                return true;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStart();
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                listener.onStart();
                // Returning false lets SearchView clear and collapse itself as usual.
                return false;
            }
        });
    }

    public void closeSearch() {
        // Acts only when the box is expanded: it clears the query without submitting it, then
        // collapses the box.
        if (searchView != null && !searchView.isIconified()) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
        // The keyboard is hidden even when the search box was already closed.
        hideKeyboard();
    }

    public void registerPlayerListener(PlaybackListener listener) {
        // The controller is a singleton with a single listener, so this replaces any earlier one;
        // onDestroy clears it only when the listener is this activity itself.
        PlayerController.getInstance().setListener(listener);
    }

    /**
     * The listener hears of every connectivity change until the activity is destroyed.
     */
    public void registerConnectivityListener(ConnectivityListener listener) {
        // The field is replaced even when the receiver already exists, so the newest listener is
        // the one that gets the broadcasts.
        connectivityListener = listener;
        if (connectivityReceiver == null) {
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (connectivityListener != null) {
                        // Availability is read from NetworkUtils when the broadcast arrives, not
                        // from the intent's extras.
                        connectivityListener.onConnectivityChanged(NetworkUtils.isOnline(context));
                    }
                }
            };
            // CONNECTIVITY_ACTION is a sticky broadcast, so the current state may arrive straight
            // after registering.
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Starts the music service with the package name before the action, e.g. ".action.PLAY".
     */
    public void sendServiceAction(String action) {
        // The service must compare against the same prefixed form, for example the package name
        // followed by ".action.NEXT".
        startService(new Intent(this, MusicService.class).setAction(getPackageName() + action));
    }

    public void seekTo(int position) {
        // The position travels in the "value" extra of a SEEK action that uses the same package
        // prefix.
        startService(new Intent(this, MusicService.class).setAction(getPackageName() + ".action.SEEK").putExtra("value", position));
    }

    public void onNext() {
        sendServiceAction(".action.NEXT");
    }

    public void onPrevious() {
        sendServiceAction(".action.PREVIOUS");
    }

    public boolean isLoadingTrack() {
        // Reports the shared player's loading state.
        return PlayerController.getInstance().isLoading();
    }

    /**
     * Counts the app's starts and, from the third one on, offers the store page until the app is
     * rated or the user says never.
     */
    public void showRateDialog() {
        // The counter grows on every call, even after rating, so this should run once per app
        // start.
        int openApp = AppPreferences.getOpenApp(this) + 1;
        AppPreferences.setOpenApp(this, openApp);
        // Starts 1 and 2 return early. On start 3, 3 < 3 is false, so the dialog shows, unless the
        // rated flag is already set.
        if (AppPreferences.isRateApp(this) || openApp < STARTS_BEFORE_RATE) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_rate_us)
                .setMessage(getString(R.string.info_rate_us, getString(R.string.app_name)))
                .setPositiveButton(R.string.title_rate_us, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package name fills %1$s, which makes this the app's own store page.
                        UrlOpener.openUrl(DBFragmentActivity.this, String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName()));
                        AppPreferences.setRateApp(DBFragmentActivity.this, true);
                    }
                })
                .setNeutralButton(R.string.title_later, null)
                .setNegativeButton(R.string.title_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saying never sets the same flag as rating, so the prompt stops for good;
                        // Later leaves it unset.
                        AppPreferences.setRateApp(DBFragmentActivity.this, true);
                    }
                })
                .show();
    }

    /**
     * Ad services are not part of this build: nothing is requested or shown.
     */
    public void loadAds() {
        Logger.debug(TAG, "ads are not shown in this build");
    }

    /**
     * No interstitial is ever shown, so the callback runs at once.
     */
    public void maybeShowInterstitial(Callback callback) {
        // A null callback is simply skipped.
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Analytics are not part of this build; events go to the log.
     */
    public void logEvent(String category, String action) {
        // Category and action are joined into one debug line.
        Logger.debug(TAG, "event " + category + ": " + action);
    }

    public void refreshFragments() {
        // Only DBFragment entries reload, through onRefresh, which clears their loaded flag and
        // loads them again.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DBFragment) {
                    ((DBFragment) fragment).onRefresh();
                }
            }
        }
    }

    /**
     * An online track cannot play without the network: the user is told before the track is
     * handed to the player.
     */
    public void checkInternetForTrack(TrackObject track, ArrayList<TrackObject> tracks, boolean play) {
        // An empty path marks an online track. The message appears only for a non-null track like
        // that while the device is offline.
        if (track != null && StringUtils.isEmpty(track.getPath()) && !NetworkUtils.isOnline(this)) {
            showToast(R.string.info_lose_internet);
        }
    }

    public void onFavoriteChanged(long trackId, boolean isFavorite) {
        // Passes the change to every stacked DBFragment so that each can update its rows.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DBFragment) {
                    ((DBFragment) fragment).onFavoriteChanged(trackId, isFavorite);
                }
            }
        }
    }

    public int getScreenWidth() {
        // Returns 0 until setupActivity has read the screen size.
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showToast(String message) {
        // A short toast, shown on this activity's context.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showCount(int count, TextView textView) {
        // The count fills the number-of-songs format string.
        textView.setText(getString(R.string.format_number_songs, count));
    }

    public void hideKeyboard() {
        // Hiding the keyboard needs the focused view's window token; with no focus nothing
        // happens.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 65 gives "01:05" and 3725 gives "01:02:05".
     */
    public String formatSeconds(long seconds) {
        // Seconds are turned into milliseconds for getStringDuration, so 65 becomes 65000.
        return TrackObject.getStringDuration(seconds * 1000);
    }

    /**
     * Shows the drawable in the given colour, as the view's background when asked, else as its
     * image.
     */
    public void tintImage(ImageView imageView, int color, int resId, boolean background) {
        // mutate gives this drawable its own state, so the tint does not change other users of the
        // same resource.
        Drawable drawable = getResources().getDrawable(resId).mutate();
        // SRC_IN keeps the drawable's shape and alpha and replaces its colour with the given one.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        if (background) {
            imageView.setBackgroundDrawable(drawable);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    public void shareTrack(TrackObject track) {
        // Gives "Title" alone, or "Title" followed by a space and the permalink when the track has
        // one.
        String text = track.getTitle();
        if (!StringUtils.isEmpty(track.getPermalinkUrl())) {
            text = text + " " + track.getPermalinkUrl();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick which app receives the text.
        startActivity(Intent.createChooser(intent, getString(R.string.info_share)));
    }

    public void showTrackMenu(TrackObject track) {
        showTrackMenu(track, null);
    }

    public void showPlaylistTrackMenu(TrackObject track, PlaylistObject playlist) {
        // Passing the playlist keeps the remove-from-playlist entry in the sheet.
        showTrackMenu(track, playlist);
    }

    /**
     * The sheet offers adding to a playlist and sharing; an offline track can also be edited and
     * deleted, and a track opened from a playlist removed from it.
     */
    private void showTrackMenu(final TrackObject track, final PlaylistObject playlist) {
        BottomSheet.Builder builder = new BottomSheet.Builder(this, R.style.BottomSheet_StyleDialog);
        builder.title(R.string.title_menus);
        // The sheet is filled from the full menu resource, and entries that do not apply are
        // removed below.
        builder.sheet(R.menu.menu_track);
        // Edit and delete act on a local file, so tracks without a path do not get them.
        if (StringUtils.isEmpty(track.getPath())) {
            builder.remove(R.id.action_edit_song);
            builder.remove(R.id.action_delete_song);
        }
        if (playlist == null) {
            builder.remove(R.id.action_remove_from_playlist);
        }
        builder.listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_add_to_playlist:
                        // After the track is added, the callback reports the playlist change
                        // through notifyPlaylistsChanged.
                        showAddToPlaylistDialog(track, new Callback() {
                            @Override
                            public void onComplete() {
                                notifyPlaylistsChanged();
                            }
                        });
                        break;
                    case R.id.action_share:
                        shareTrack(track);
                        break;
                    case R.id.action_edit_song:
                        showEditSongDialog(track);
                        break;
                    case R.id.action_delete_song:
                        // Once the delete completes, the track's id goes to onSongEvent with 11.
                        dataManager.deleteTrack(track, new Callback() {
                            @Override
                            public void onComplete() {
                                onSongEvent(11, track.getId());
                            }
                        });
                        break;
                    case R.id.action_remove_from_playlist:
                        // Once the removal completes, its callback also reports through
                        // notifyPlaylistsChanged.
                        dataManager.removeTrackFromPlaylistInBackground(track, playlist, new Callback() {
                            @Override
                            public void onComplete() {
                                notifyPlaylistsChanged();
                            }
                        });
                        break;
                }
                // Returning true consumes every click, including ids that match no case.
                return true;
            }
        });
        builder.build().show();
    }

    private void notifyPlaylistsChanged() {
        // Posts to the UI thread, so the data manager callbacks that call this can arrive on any
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onDataChanged(9);
            }
        });
    }

    /**
     * Playlists are read from storage the first time a dialog needs them.
     */
    private ArrayList<PlaylistObject> getPlaylists() {
        // Only a null list triggers loading; an empty but non-null list is returned as it is.
        if (dataManager.getPlaylists() == null) {
            // The track list is loaded before the playlists.
            dataManager.loadTrackList(5);
            dataManager.loadPlaylists();
        }
        return dataManager.getPlaylists();
    }

    public void showAddToPlaylistDialog(final TrackObject track, final Callback callback) {
        final ArrayList<PlaylistObject> playlists = getPlaylists();
        // With no playlists a message is shown instead of an empty dialog, and the callback does
        // not run.
        if (playlists == null || playlists.size() == 0) {
            showToast(R.string.info_no_playlist);
            return;
        }
        // The names are kept in the same order as playlists, so the clicked index which maps
        // straight back to its playlist.
        String[] names = new String[playlists.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = playlists.get(i).getName();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_add_to_playlist)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback goes to addTrackToPlaylist, which decides when to run it.
                        dataManager.addTrackToPlaylist(DBFragmentActivity.this, track, playlists.get(which), true, callback);
                    }
                })
                .setNegativeButton(R.string.title_cancel, null)
                .show();
    }

    /**
     * Asks for a playlist name: a new playlist, or the given one's new name. An empty name or
     * one already used is refused with a message.
     */
    public void showPlaylistDialog(final boolean rename, final PlaylistObject playlist, final Callback callback) {
        // Called for its side effect: playlists are loaded, so hasPlaylistNamed checks against the
        // stored list.
        getPlaylists();
        final EditText nameText = new EditText(this);
        nameText.setHint(R.string.hint_playlist_name);
        nameText.setSingleLine(true);
        // When renaming, the field starts with the current name.
        if (rename && playlist != null) {
            nameText.setText(playlist.getName());
        }
        new AlertDialog.Builder(this)
                .setTitle(rename ? R.string.title_rename_playlist : R.string.title_new_playlist)
                .setView(nameText)
                .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Padded input is trimmed before the checks, and whitespace-only input
                        // ends up empty and is refused.
                        String name = nameText.getText().toString().trim();
                        if (StringUtils.isEmpty(name)) {
                            showToast(R.string.info_playlist_name_empty);
                        } else if (dataManager.hasPlaylistNamed(name)) {
                            showToast(R.string.info_playlist_name_exists);
                        } else {
                            if (rename) {
                                dataManager.renamePlaylist(playlist, name);
                            } else {
                                // The new playlist's id comes from the current time in
                                // milliseconds.
                                dataManager.addPlaylist(new PlaylistObject(System.currentTimeMillis(), name));
                            }
                            // The callback runs only when the name is accepted; a refused name
                            // just shows its message.
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.title_cancel, null)
                .show();
    }

    public void showConfirmDialog(int title, int message, int ok, int cancel, final Callback callback) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button runs the callback, and a null callback is
                        // skipped; cancel just closes the dialog.
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                })
                .setNegativeButton(cancel, null)
                .show();
    }

    /**
     * Edits an offline track's title and artist in the media store and the app's lists.
     */
    private void showEditSongDialog(final TrackObject track) {
        LinearLayout layout = new LinearLayout(this);
        // Title and artist fields are stacked in one vertical layout inside the dialog.
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText titleText = new EditText(this);
        titleText.setHint(R.string.hint_song_title);
        titleText.setText(track.getTitle());
        layout.addView(titleText);
        final EditText artistText = new EditText(this);
        artistText.setHint(R.string.hint_artist);
        artistText.setText(track.getAuthor());
        layout.addView(artistText);
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_edit_song)
                .setView(layout)
                .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A trimmed empty title skips the update entirely, while an empty artist
                        // is still passed on.
                        String title = titleText.getText().toString().trim();
                        if (!StringUtils.isEmpty(title) && dataManager.updateSongInfo(DBFragmentActivity.this, track, artistText.getText().toString().trim(), title)) {
                            // Reported only when updateSongInfo returns true.
                            onDataChanged(8);
                        }
                    }
                })
                .setNegativeButton(R.string.title_cancel, null)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check keeps an activity that never registered from calling unregisterReceiver.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            // Cleared so that a second unregister cannot happen.
            connectivityReceiver = null;
        }
        // Playback can outlive the activity, so the player stops calling back a destroyed one.
        if (PlayerController.getInstance().getListener() == this) {
            PlayerController.getInstance().setListener(null);
        }
        // True when the activity is really closing, false when it is destroyed for a configuration
        // change, so onAppExit runs only on a real exit.
        if (isFinishing()) {
            onAppExit();
        }
    }
}
