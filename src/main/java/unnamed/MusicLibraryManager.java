/*
 * Keeps the app's music state in one lazily created singleton and saves parts of it as JSON files
 * in a hidden folder on external storage. Integer flags pick one of three track lists: favourites,
 * the pool of tracks that playlists use, and history. The same flag picks the file that list is
 * saved to and loaded from. Playlists store track ids, and loading resolves them against the pool,
 * so the pool must be loaded first. Device audio comes from the media store into a separate list
 * that is never saved, genre and hot-music lists are built from bundled assets, and several
 * changes update memory at once and write files later on a pool thread.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import music.dzu.musicplayer.DBFragmentActivity;
import music.dzu.musicplayer.R;
import music.dzu.musicplayer.model.GenreObject;
import music.dzu.musicplayer.model.HotMusicObject;
import music.dzu.musicplayer.model.PlaylistObject;
import music.dzu.musicplayer.model.TrackObject;
import music.dzu.musicplayer.model.UserObject;

/**
 * Implements AdapterConstants, which supplies the adPositions array that both ad insertion methods
 * use.
 */
public class MusicLibraryManager implements AdapterConstants {

    public static final String TAG = MusicLibraryManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and reset to null by destroy, so the next call builds
     * a fresh manager with every list null.
     */
    private static MusicLibraryManager instance;

    /**
     * Loaded from playlists.dat. When it loads, each playlist's stored ids are resolved against
     * the pool list.
     */
    private ArrayList<PlaylistObject> playlists;
    private ArrayList<GenreObject> genreHomeList;
    private ArrayList<GenreObject> genreMusicList;
    /**
     * Built by loadGenres with two entries. destroy calls onDestroy on each entry before dropping
     * the list.
     */
    private ArrayList<HotMusicObject> hotMusicList;
    private ArrayList<TrackObject> headerTracks;
    /**
     * Favourites list, used by flags 1 and 14 and saved to favorite.dat. Entries added through
     * addTrackToList or loaded with flag 1 carry the favourite flag.
     */
    private ArrayList<TrackObject> favoriteTracks;
    /**
     * Pool of tracks that playlists refer to, used by flag 5 and saved to tracks.dat.
     * removePlaylist and removeTrackFromPlaylist take a track out once no playlist holds its id.
     */
    private ArrayList<TrackObject> tracks;
    /**
     * Recently played list, used by flags 10 and 22 and saved to history.dat. addTrackToList caps
     * it at 50 entries.
     */
    private ArrayList<TrackObject> historyTracks;
    /**
     * Audio files found through the media store. This list is kept only in memory and is rebuilt
     * by loadAllTracks.
     */
    private ArrayList<TrackObject> allTracks;

    private PlaylistObject currentPlaylist;
    private GenreObject currentGenre;
    private ImageLoaderConfiguration imageLoaderConfig;
    private boolean enabled;

    private GenreObject selectedGenre;
    /**
     * @Description whether cached data may be cleared on this launch
     */
    private boolean allowClearCache;

    /**
     * Creates the manager on first use. After destroy, the same call starts over with nothing
     * loaded.
     */
    public static MusicLibraryManager getInstance() {
        if (instance == null)
            instance = new MusicLibraryManager();

        return instance;
    }

    private MusicLibraryManager() {

    }

    /**
     * Allows cache clearing only when online and either no pivot time is stored (0) or at least
     * 129,600,000 ms (36 hours) have passed since it. A grant moves the pivot to now, so the next
     * grant waits another 36 hours. Example: a pivot set 40 hours ago while online gives true and
     * a new pivot, while one set 10 hours ago gives false. Offline always gives false and leaves
     * the pivot unchanged. Run this before loadGenres, which copies the result into each genre.
     */
    public void checkClearCachePermission(Context c) {
        long pivotTime = AppPreferences.getPivotTime(c);
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - pivotTime;
        if (NetworkUtils.isOnline(c)) {
            if (pivotTime == 0 || diff >= 1.296E08F) {
                AppPreferences.setPivotTime(c, System.currentTimeMillis());
                allowClearCache = true;
            } else {
                allowClearCache = false;
            }
        } else {
            allowClearCache = false;
        }
        Logger.debug(TAG, "=============>isAllowClearCache=" + allowClearCache);
    }

    /**
     * Builds the image loader configuration once and initialises the global ImageLoader with it.
     * Later calls do nothing until destroy clears the configuration. Images are capped at 300 by
     * 300 pixels in memory and on disk, disk files are named by MD5 hash inside a 50 MB cache,
     * tasks run first in, first out, and EmbeddedArtDownloader receives the context.
     */
    public void initImageLoader(Context c) {
        if (imageLoaderConfig == null) {
            imageLoaderConfig = new ImageLoaderConfiguration.Builder(c)
                    .memoryCacheExtraOptions(300, 300)
                    .diskCacheExtraOptions(300, 300, null)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .imageDownloader(new EmbeddedArtDownloader(c))
                    .writeDebugLogs()
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .build();

            ImageLoader.getInstance().init(imageLoaderConfig);
        }
    }

    /**
     * Empties and drops the genre, playlist, home, favourite, device and history lists. Because
     * each list is cleared before its field is nulled, other holders of those lists see them empty
     * afterwards. Hot-music entries each release themselves under that list's lock.
     */
    public void destroy() {
        if (genreMusicList != null) {
            genreMusicList.clear();
            genreMusicList = null;
        }

        if (playlists != null) {
            playlists.clear();
            playlists = null;
        }

        if (genreHomeList != null) {
            genreHomeList.clear();
            genreHomeList = null;
        }

        if (favoriteTracks != null) {
            favoriteTracks.clear();
            favoriteTracks = null;
        }

        if (allTracks != null) {
            allTracks.clear();
            allTracks = null;
        }

        if (historyTracks != null) {
            historyTracks.clear();
            historyTracks = null;
        }
        if (hotMusicList != null) {
            synchronized (hotMusicList) {
                int size = hotMusicList.size();
                if (size > 0) {
                    for (HotMusicObject hot : hotMusicList) {
                        hot.onDestroy();
                    }
                }
                hotMusicList.clear();
                hotMusicList = null;
            }
        }

        imageLoaderConfig = null;
        // Later getInstance calls build a new manager, while code still holding this instance
        // keeps using it with its lists gone.
        instance = null;
    }

    /**
     * Loads the favourite and history lists, so tracks can be added to them from any screen.
     */
    public void initData() {
        // Flag 1 is favourites and flag 10 is history. Each load is skipped when that list already
        // has entries.
        loadTrackList(1);
        loadTrackList(10);
    }

    public ArrayList<GenreObject> getGenreMusicList() {
        return genreMusicList;
    }

    public ArrayList<PlaylistObject> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(ArrayList<PlaylistObject> playlists) {
        this.playlists = playlists;
    }

    /**
     * Does nothing until loadPlaylists has created the list. The add happens under the list's
     * lock, and playlists.dat is written later on the pool thread.
     */
    public void addPlaylist(PlaylistObject p) {
        if (playlists == null || p == null)
            return;

        synchronized (playlists) {
            playlists.add(p);
        }
        ThreadPoolManager.getInstance().getPrimaryPool().execute(new Runnable() {
            @Override
            public void run() {
                savePlaylists();
            }
        });
    }

    /**
     * Exact, case-sensitive name match. Returns false for an empty name, or while no playlists are
     * loaded or none exist.
     */
    public boolean hasPlaylistNamed(String name) {
        if (StringUtils.isEmpty(name) || playlists == null || playlists.size() <= 0)
            return false;

        for (PlaylistObject object : playlists) {
            if (object.getName().equals(name))
                return true;
        }

        return false;
    }

    /**
     * Renames the object in place, so every holder of it sees the new name at once. Only the write
     * to playlists.dat is deferred to the pool.
     */
    public void renamePlaylist(PlaylistObject object, String nameNew) {
        if (playlists == null || object == null || StringUtils.isEmpty(nameNew))
            return;

        object.setName(nameNew);
        ThreadPoolManager.getInstance().getPrimaryPool().execute(new Runnable() {
            @Override
            public void run() {
                savePlaylists();
            }
        });
    }

    // Holds the instance lock, so a save on the pool never serializes the lists while they change.
    public synchronized void removePlaylist(PlaylistObject p) {
        if (playlists == null || playlists.size() <= 0)
            return;

        // The playlist is removed first so the scan below looks only at the remaining playlists.
        // Example: a track held by the removed playlist and one other stays in the pool, while a
        // track held only by the removed playlist leaves the pool and tracks.dat is rewritten.
        playlists.remove(p);

        final ArrayList<TrackObject> listTracksDelete = p.getListTrackObjects();
        boolean saveTrack = false;

        if (listTracksDelete != null && listTracksDelete.size() > 0) {

            //drop tracks that no other playlist still holds
            for (TrackObject track : listTracksDelete) {
                boolean canDelete = true;
                for (PlaylistObject pchild : playlists) {
                    if (pchild.hasTrack(track.getId())) {
                        canDelete = false;
                        break;
                    }
                }
                if (canDelete) {
                    tracks.remove(track);
                    saveTrack = true;
                }
            }
            // Empties the removed playlist's own track list once all its tracks have been checked.
            listTracksDelete.clear();
        }
        // Copied into a final local so the pool task can read it.
        final boolean shouldSaveTracks = saveTrack;

        // playlists.dat is always rewritten here, but tracks.dat only when at least one track left
        // the pool.
        ThreadPoolManager.getInstance().getPrimaryPool().execute(new Runnable() {
            @Override
            public void run() {
                savePlaylists();
                if (shouldSaveTracks) {
                    saveTrackList(5);
                }
            }
        });
    }


    /**
     * Writes the whole playlist list as JSON to playlists.dat, replacing the file. Holds the
     * instance lock shared with the other synchronized writers here. Skipped without external
     * storage or before playlists are loaded.
     */
    public synchronized void savePlaylists() {
        File musicDir = getTempDirectory();
        if (musicDir == null || playlists == null)
            return;

        final Gson gson = new GsonBuilder().create();
        Type listType = new TypeToken<ArrayList<PlaylistObject>>() {
        }.getType();
        final String json = gson.toJson(playlists, listType);
        Logger.debug(TAG, "=============>savePlaylistObjects=" + json + "==>path=" + musicDir.getAbsolutePath());
        FileUtils.writeString(musicDir.getAbsolutePath(), "playlists.dat", json);
    }

    /**
     * Linear scan by id in the list the flag picks. Returns null for an unknown flag, an unloaded
     * or empty list, or no match.
     */
    public TrackObject findTrack(int flag, long id) {
        ArrayList<TrackObject> listTracks = getTrackList(flag);
        if (listTracks == null || listTracks.size() <= 0)
            return null;

        for (TrackObject t : listTracks) {
            if (t.getId() == id)
                return t;
        }
        return null;
    }

    /**
     * Runs on the pool thread and puts the track at the head of the list. A track already present
     * with the same id is moved to the head. Otherwise a copy is added at the head. Example: a
     * 50-entry history gets a new track, grows to 51, and its last and oldest entry is dropped.
     * The list is saved and handler called inside the list lock, still on the pool thread, and
     * neither happens for an unknown flag or a null track.
     */
    public void addTrackToList(final int flag, final TrackObject t, final Callback handler) {
        ThreadPoolManager.getInstance().getPrimaryPool().execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<TrackObject> listTrack = getTrackList(flag);
                if (listTrack == null || t == null)
                    return;

                // findTrack reads this same list, so the lookup and the move happen under one
                // lock.
                synchronized (listTrack) {
                    TrackObject existing = findTrack(flag, t.getId());
                    if (existing != null) {
                        // Only flag 1 marks the track as favourite. Flag 14 uses the same list
                        // without touching the flag.
                        if (flag == 1) {
                            existing.setFavorites(true);
                        }
                        listTrack.remove(existing);
                        // Removing and re-adding at index 0 moves the entry to the head without
                        // changing the count.
                        listTrack.add(0, existing);
                    } else {
                        /** Store a copy rather than the caller's object */
                        TrackObject clone = t.cloneObject();
                        if (flag == 1) {
                            clone.setFavorites(true);
                        }
                        listTrack.add(0, clone);
                        // Only a new entry can push the size past 50, so the cap is checked only
                        // in this branch.
                        if (listTrack.size() > 50) {
                            listTrack.remove(listTrack.size() - 1);
                        }
                    }

                    saveTrackList(flag);

                    if (handler != null)
                        handler.onComplete();
                }
            }
        });
    }

    /************************************************************************
     * Drops the track from the app's lists when its file exists;
     * the file itself is left in place.
     *
     * @param t : track to drop
     *             void
     **************************************************************************/
    public void deleteTrack(TrackObject t, Callback handler) {
        try {
            final File file;
            String path = t.getPath();
            if (!StringUtils.isEmpty(path)) {
                file = new File(path);
            } else {
                file = null;
            }
            // Nothing happens, and handler is not called, when the path is empty or does not name
            // an existing regular file.
            if (file != null && file.exists() && file.isFile()) {
                try {
                    // Removes the favourite entry, clears the favourite flags and saves
                    // favorite.dat. The null callback means this step notifies no one.
                    removeTrackFromLists(t, null);
                    // The player's current list and the device list are changed in memory only.
                    // history.dat is rewritten only when history actually held the track.
                    removeTrackById(PlayerController.getInstance().getPlaylist(), t.getId());
                    removeTrackById(allTracks, t.getId());
                    if (removeTrackById(historyTracks, t.getId())) {
                        saveTrackList(10);
                    }
                    // removeTrackFromPlaylist returns true once no playlist holds the id, so the
                    // loop stops there. Example: if playlists A and B both hold the track, A
                    // returns false because B still holds it. B then returns true and the loop
                    // ends, with the track out of the pool and both files written.
                    if (playlists != null && playlists.size() > 0) {
                        for (PlaylistObject p : playlists) {
                            if (removeTrackFromPlaylist(t, p, null, true)) {
                                break;
                            }
                        }
                    }

                    if (handler != null)
                        handler.onComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the favourites step runs, on the pool thread. handler is called after favorite.dat is
     * written. It is never called when favourites are not loaded or t is null.
     */
    public void deleteTrackInBackground(final TrackObject t, final Callback handler) {
        ThreadPoolManager.getInstance().getPrimaryPool().execute(new Runnable() {
            @Override
            public void run() {
                removeTrackFromLists(t, handler);
            }
        });
    }

    /**
     * @Description : remove track from favorites and clear its favorite flag in the other lists
     */
    private void removeTrackFromLists(final TrackObject t, final Callback callback) {
        if (favoriteTracks == null || t == null)
            return;

        // The favourites lock covers the lookup, the removal, the flag changes in the other lists
        // and the save, so the steps happen together.
        synchronized (favoriteTracks) {
            long trackId = t.getId();

            TrackObject track = findTrack(1, t.getId()); // find by id song
            //Remove from favorite list
            if (track != null)
                favoriteTracks.remove(track);

            setFavorite(allTracks, trackId, false);
            setFavorite(tracks, trackId, false);

            //Clear flag in online lists
            String trackUrl = t.getArtworkUrl();
            // Hot-music lists are touched only when the track has an artwork URL.
            if (!StringUtils.isEmpty(trackUrl) && hotMusicList != null && hotMusicList.size() > 0) {
                for (HotMusicObject hot : hotMusicList) {
                    setFavorite(hot.getListTopChartsObjects(), trackId, false);
                    setFavorite(hot.getListTrendingObjects(), trackId, false);
                }
            }
            // favorite.dat is rewritten even when the track was not among the favourites.
            saveTrackList(1);

            if (callback != null)
                callback.onComplete();
        }
    }

    /**
     * Filters the device list by title. Each title is lower-cased with Locale.US and must contain
     * key exactly as given. Example: key "love" matches "Lovely Day", but key "Love" matches
     * nothing. Matches are returned as copies. An empty key returns a shallow copy of the whole
     * list. A null or empty device list is returned itself.
     */
    public ArrayList<TrackObject> searchTracks(String key) {
        ArrayList<TrackObject> listTrack = allTracks;
        if (listTrack != null && listTrack.size() > 0) {
            if (!StringUtils.isEmpty(key)) {
                ArrayList<TrackObject> temp = new ArrayList<>();
                // Locking the device list keeps the index reads consistent with writers that lock
                // it too, such as removeTrackById.
                synchronized (listTrack) {
                    int sizeAudio = listTrack.size();
                    if (sizeAudio > 0) {
                        for (int count = 0; count < sizeAudio; count++) {
                            TrackObject t = listTrack.get(count);
                            if (t.getTitle().toLowerCase(Locale.US).contains(key)) {
                                temp.add(t.cloneObject());
                            }
                        }
                    }
                }
                listTrack = temp;
            } else {
                listTrack = (ArrayList<TrackObject>) listTrack.clone();
            }
        }
        return listTrack;
    }

    /**
     * @Description remove the first track with the given id from the list
     */
    public boolean removeTrackById(ArrayList<TrackObject> allTracksList, long id) {
        // Removes under the list's own lock. Only the first match goes, so later entries with the
        // same id stay. Returns false for a null or empty list or when no id matches.
        if (allTracksList != null && allTracksList.size() > 0) {
            synchronized (allTracksList) {
                Iterator<TrackObject> iterator = allTracksList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getId() == id) {
                        iterator.remove();
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Scans favourites by id. Returns false before favourites are loaded, and any exception during
     * the scan also gives false.
     */
    public boolean isFavorite(long id) {
        try {
            if (favoriteTracks != null && favoriteTracks.size() > 0) {
                for (TrackObject temp : favoriteTracks) {
                    if (temp.getId() == id)
                        return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Reads playlists.dat and sets a non-null list, empty when nothing usable is parsed. Without
     * external storage it returns early and leaves playlists as it was. Each playlist's stored ids
     * are then turned into pool tracks, so loadTrackList(5) must run first or the playlists stay
     * without tracks.
     */
    public void loadPlaylists() {
        File musicDir = getTempDirectory();
        if (musicDir == null)
            return;

        final String json = FileUtils.readString(musicDir.getAbsolutePath(), "playlists.dat");
        ArrayList<PlaylistObject> listPlaylist = JsonParser.parsePlaylists(json);
        if (listPlaylist != null && listPlaylist.size() > 0) {
            setPlaylists(listPlaylist);
        } else {
            listPlaylist = new ArrayList<>();
            setPlaylists(listPlaylist);
        }

        if (listPlaylist != null && listPlaylist.size() > 0) {
            for (PlaylistObject p : listPlaylist) {
                fillPlaylistTracks(p);
            }
        }
    }

    /**
     * Returns the app folder on external storage, creating it when absent. Returns null when
     * NetworkUtils reports no SD card or when building the folder throws.
     */
    public File getMusicDirectory() {
        File dir = null;
        if (NetworkUtils.hasSDCard()) {
            try {
                File folder = new File(Environment.getExternalStorageDirectory(), "ExampleTunes");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                dir = folder;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dir;
    }

    /**
     * Hidden .temp subfolder of the music folder, where every list file here is kept. It is null
     * whenever the music folder is.
     */
    public File getTempDirectory() {
        File musicDir = getMusicDirectory();
        if (musicDir != null) {
            musicDir = new File(musicDir, ".temp");
            if (!musicDir.exists()) {
                musicDir.mkdirs();
            }
        }
        return musicDir;
    }


    /**
     * Maps flags to lists: 1 and 14 to favourites, 5 to the playlist pool, 10 and 22 to history.
     * Any other flag gives null.
     */
    public ArrayList<TrackObject> getTrackList(int flag) {
        switch (flag) {
            case 1:
            case 14:
                return favoriteTracks;
            case 5:
                return tracks;
            case 10:
            case 22:
                return historyTracks;
            default:
                break;
        }
        return null;
    }

    /**
     * Must stay in step with getTrackList and setTrackList so each list is saved to and read from
     * the same file. Returns null for other flags.
     */
    public String getTrackListFileName(int flag) {
        switch (flag) {
            case 1:
            case 14:
                return "favorite.dat";
            case 5:
                return "tracks.dat";
            case 10:
            case 22:
                return "history.dat";
            default:
                break;
        }
        return null;
    }

    public void setTrackList(int flag, ArrayList<TrackObject> trackList) {
        switch (flag) {
            case 1:
            case 14:
                favoriteTracks = trackList;
                break;
            case 5:
                tracks = trackList;
                break;
            case 10:
            case 22:
                historyTracks = trackList;
                break;
            default:
                break;
        }
    }

    /**
     * Loads a list only when it is null or empty in memory, so a filled list is never replaced. A
     * missing file, or one that yields no tracks, leaves a new empty list. Without external
     * storage nothing is set, and the list may stay null. Only flag 1 marks the loaded tracks as
     * favourites.
     */
    public void loadTrackList(int flag) {
        ArrayList<TrackObject> listTracks = getTrackList(flag);
        if (listTracks != null && listTracks.size() > 0) {
            return;
        }

        File musicDir = getTempDirectory();
        if (musicDir == null)
            return;

        final File f = new File(musicDir, getTrackListFileName(flag));
        if (f.exists() && f.isFile()) {
            try {
                listTracks = JsonParser.parseTracks(new FileInputStream(f));
                if (listTracks != null && listTracks.size() > 0) {
                    setTrackList(flag, listTracks);

                    if (flag == 1) {
                        for (TrackObject t : listTracks) {
                            t.setFavorites(true);
                        }
                    }
                    return;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        listTracks = new ArrayList<>();
        setTrackList(flag, listTracks);
    }


    /**
     * For each stored id, passes the first pool track with that id to the playlist. Ids with no
     * pool track are skipped. Nothing happens when the pool is empty. The work grows with the
     * number of ids times the pool size.
     */
    private void fillPlaylistTracks(PlaylistObject p) {
        if (tracks == null || tracks.size() <= 0)
            return;

        ArrayList<Long> idsList = p.getListTrackIds();
        if (idsList != null && idsList.size() > 0) {
            for (Long id : idsList) {
                for (TrackObject t : tracks) {
                    if (t.getId() == id.longValue()) {
                        p.addTrackObject(t, false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Under the instance lock, adds a copy of the track to the playlist unless the playlist
     * already holds its id. The copy also goes into the pool when no pool entry has that id. The
     * pool must already be loaded, since it is iterated directly. handler runs on the calling
     * thread before the toast is posted and before both files are written on the pool. For a
     * duplicate, the toast shows only when showMessage is set, and handler is not called.
     */
    public synchronized void addTrackToPlaylist(final DBFragmentActivity activity, final TrackObject t, final PlaylistObject playlist, boolean showMessage, final Callback handler) {
        if (t == null || playlist == null)
            return;

        if (!playlist.hasTrack(t.getId())) {
            TrackObject clone = t.cloneObject();
            playlist.addTrackObject(clone, true);

            boolean addTrack = true;
            for (TrackObject trackTemp : tracks) {
                if (trackTemp.getId() == clone.getId()) {
                    addTrack = false;
                    break;
                }
            }
            if (addTrack) {
                tracks.add(clone);
            }

            if (handler != null)
                handler.onComplete();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showToast(String.format(activity.getString(R.string.format_add_song_to_playlist), t.getTitle(), playlist.getName()));
                }
            });

            ThreadPoolManager.getInstance().getPrimaryPool().execute(new Runnable() {
                @Override
                public void run() {
                    savePlaylists();
                    saveTrackList(5);
                }
            });

        } else {

            if (showMessage) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showToast(R.string.info_song_already_playlist);
                    }
                });
            }
        }
    }


    /**
     * Returns whether the track left the pool. playlists must be loaded, since it is iterated
     * directly. callback runs before any file is written. Example: removing a track from A while B
     * still holds it returns false and leaves the pool alone. Removing it from B afterwards
     * returns true.
     */
    public synchronized boolean removeTrackFromPlaylist(final TrackObject t, PlaylistObject playlist, final Callback callback, boolean save) {
        if (t == null || playlist == null)
            return false;

        playlist.removeTrackObject(t);
        // This scan runs after the track left this playlist, so true means no playlist holds the
        // id any more. Only then is the track removed from the flag-5 list (and, when save is set,
        // that file written); with save set the playlists are written either way.
        boolean canDelete = true;
        for (final PlaylistObject pchild : playlists) {
            if (pchild.hasTrack(t.getId())) {
                canDelete = false;
                break;
            }
        }

        if (callback != null)
            callback.onComplete();

        Logger.debug(TAG, "============>removeTrackToPlaylist=" + canDelete);

        if (save) {
            savePlaylists();
        }
        if (canDelete) {
            tracks.remove(t);
            if (save) {
                saveTrackList(5);
            }
        }

        return canDelete;
    }

    /**
     * The instance lock is held only while posting the task. The removal takes the lock again on
     * the pool thread and writes playlists.dat, plus tracks.dat when the track left the pool.
     */
    public synchronized void removeTrackFromPlaylistInBackground(final TrackObject t, final PlaylistObject playlist, final Callback callback) {
        ThreadPoolManager.getInstance().getPrimaryPool().execute(new Runnable() {
            @Override
            public void run() {
                removeTrackFromPlaylist(t, playlist, callback, true);
            }
        });
    }

    public ArrayList<GenreObject> getGenreHomeList() {
        return genreHomeList;
    }

    /**
     * Builds the genre lists once per manager from language-specific assets, and is skipped when
     * the genre list already has entries. The language from preferences is lower-cased with
     * Locale.US and used as the asset subfolder. Nothing is built unless the music genre file
     * yields at least one genre, and then the hot-music and home lists stay as they were. Any
     * exception is logged, and whatever was built so far is kept.
     */
    public void loadGenres(Context c) {
        try {
            if (genreMusicList != null && genreMusicList.size() > 0)
                return;

            String currentLanguage = AppPreferences.getLanguage(c).toLowerCase(Locale.US);

            String jsonGenreMusic = FileUtils.readAsset(c,
                    String.format("genres/%1$s/%2$s", currentLanguage, "genres_music.dat"));
            ArrayList<GenreObject> mListGenreMusic = JsonParser.parseGenres(jsonGenreMusic);
            Logger.debug(TAG, "======>mListGenreMusic=" + (mListGenreMusic != null ? mListGenreMusic.size() : 0));
            if (mListGenreMusic != null && mListGenreMusic.size() > 0) {
                genreMusicList = new ArrayList<>();
                hotMusicList = new ArrayList<>();

                // The list is split into sections. Each header records the index where its section
                // starts, and audio genres carry the same index as their header. Example: a header
                // plus 5 music genres fills indexes 0 to 5, so the audio header lands at 6 and
                // each audio genre gets 6. Music genres are not given a position here.
                GenreObject musicHeader = new GenreObject(true, R.string.title_music);
                musicHeader.setSectionFirstPosition(0);
                genreMusicList.add(musicHeader);
                for (GenreObject g : mListGenreMusic) {
                    // Every genre gets this launch's cache-clearing decision, so
                    // checkClearCachePermission must run before this.
                    g.setNeedClearCache(allowClearCache);
                    genreMusicList.add(g);
                }
                String jsonGenreAudio = FileUtils.readAsset(c,
                        String.format("genres/%1$s/%2$s", currentLanguage, "genres_audio.dat"));
                ArrayList<GenreObject> mListGenreAudio = JsonParser.parseGenres(jsonGenreAudio);
                Logger.debug(TAG, "======>mListGenreAudio=" + (mListGenreAudio != null ? mListGenreAudio.size() : 0));
                if (mListGenreAudio != null && mListGenreAudio.size() > 0) {
                    int sectionFirst = genreMusicList.size();
                    GenreObject podcastHeader = new GenreObject(true, R.string.title_radio);
                    podcastHeader.setSectionFirstPosition(sectionFirst);
                    genreMusicList.add(podcastHeader);
                    for (GenreObject g : mListGenreAudio) {
                        g.setNeedClearCache(allowClearCache);
                        g.setSectionFirstPosition(sectionFirst);
                        genreMusicList.add(g);
                    }
                }

                // hot music
                HotMusicObject hotMusic = new HotMusicObject(15,
                        "all-music",
                        R.string.title_new_hot_music,
                        R.string.title_top_charts_music);

                hotMusic.setGenreIdTopHome(String.valueOf(-7));
                hotMusic.setGenreIdTrendingHome(String.valueOf(-8));
                hotMusic.setNeedClearCacheTop(allowClearCache);
                hotMusic.setNeedClearCacheTrending(allowClearCache);

                HotMusicObject hotAudio = new HotMusicObject(18,
                        "all-audio",
                        R.string.title_new_hot_radio,
                        R.string.title_top_charts_radio);

                hotAudio.setGenreIdTopHome(String.valueOf(-6));
                hotAudio.setGenreIdTrendingHome(String.valueOf(-5));
                hotAudio.setNeedClearCacheTop(allowClearCache);
                hotAudio.setNeedClearCacheTrending(allowClearCache);

                hotMusicList.add(hotMusic);
                hotMusicList.add(hotAudio);

                // Four fixed home entries, in this order: music top, music trending, audio top,
                // audio trending. Each carries the cache-clearing decision.
                genreHomeList = new ArrayList<>();
                GenreObject musicTopCharts = new GenreObject(String.valueOf(-9), "all-music", "top", allowClearCache);
                GenreObject musicTrending = new GenreObject(String.valueOf(-2), "all-music", "trending", allowClearCache);
                GenreObject audioTopCharts = new GenreObject(String.valueOf(-4), "all-audio", "top", allowClearCache);
                GenreObject audioTrending = new GenreObject(String.valueOf(-3), "all-audio", "trending", allowClearCache);
                genreHomeList.add(musicTopCharts);
                genreHomeList.add(musicTrending);
                genreHomeList.add(audioTopCharts);
                genreHomeList.add(audioTrending);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive id match that skips genres with empty ids. An empty id, or a null or empty
     * list, gives null.
     */
    public GenreObject findGenreById(ArrayList<GenreObject> mListHomeGenre, String id) {
        if (mListHomeGenre != null && mListHomeGenre.size() > 0 && !StringUtils.isEmpty(id)) {
            for (GenreObject g : mListHomeGenre) {
                if (!StringUtils.isEmpty(g.getId()) && id.equalsIgnoreCase(g.getId())) {
                    return g;
                }
            }
        }
        return null;
    }


    /**
     * Writes the list the flag picks as JSON, replacing the file. A null or empty list writes
     * "[]", so the file is emptied too. Ad placeholders are filtered out first, so only real
     * tracks reach disk. The instance lock keeps two calls from writing at once.
     */
    public synchronized void saveTrackList(int flag) {
        File musicDir = getTempDirectory();
        if (musicDir == null)
            return;

        final ArrayList<TrackObject> listTracks = getTrackList(flag);
        String json = "[]";
        if (listTracks != null && listTracks.size() > 0) {
            final Gson gson = new GsonBuilder().create();
            final Type listType = new TypeToken<ArrayList<TrackObject>>() {
            }.getType();

            ArrayList<TrackObject> temp = new ArrayList<>();
            try {
                for (TrackObject t : listTracks) {
                    if (!t.isNativeAds())
                        temp.add(t);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            json = gson.toJson(temp, listType);
        }
        FileUtils.writeString(musicDir.getAbsolutePath(), getTrackListFileName(flag), json);
    }

    public PlaylistObject getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the first playlist with the id, or null when none matches or none are loaded.
     */
    public PlaylistObject getPlaylistById(long playlistId) {
        if (playlists != null && playlists.size() > 0) {
            for (PlaylistObject p : playlists) {
                if (p.getId() == playlistId) {
                    return p;
                }
            }
        }
        return null;
    }

    public void setCurrentPlaylist(PlaylistObject currentPlaylist) {
        this.currentPlaylist = currentPlaylist;
    }

    public GenreObject getCurrentGenre() {
        return currentGenre;
    }

    public void setCurrentGenre(GenreObject currentGenre) {
        this.currentGenre = currentGenre;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Queries the media store only when the device list is null or empty. It then sorts the list
     * newest first and sets each track's favourite flag from the favourites list, a step skipped
     * when no favourites are loaded. Run loadTrackList(1) first to get the flags.
     */
    public void loadAllTracks(Context c) {
        if (allTracks == null || allTracks.size() <= 0) {
            allTracks = queryMediaStoreTracks(c);
            sortByDateCreated(allTracks);

            if (favoriteTracks != null && favoriteTracks.size() > 0 && allTracks != null && allTracks.size() > 0) {
                for (TrackObject t : allTracks) {
                    t.setFavorites(isFavorite(t.getId()));
                }
            }
        }
    }

    /**
     * Reads every media-store audio row marked as music and builds a track for each row whose path
     * names an existing regular file. A null cursor, zero rows or any exception gives the list
     * built so far, which may be empty. The artist becomes a user object whose id is the artist id
     * as text.
     */
    private ArrayList<TrackObject> queryMediaStoreTracks(Context c) {
        ArrayList<TrackObject> listTracks = new ArrayList<>();

        try {
            final String where = MediaStore.Audio.Media.IS_MUSIC + " = 1";
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = c.getContentResolver().query(
                    uri,
                    null, // projection
                    where,
                    null, // selection args
                    null // sort order
            );

            Logger.debug(TAG, "Query finished. " +
                    ( (cursor == null) ? "Returned NULL." : "Returned a cursor." ));

            if (cursor == null) {
                Logger.debug(TAG, "Failed to retrieve music: cursor is null :-(");
                return listTracks;
            }

            if (!cursor.moveToFirst()) {
                // empty DB
                Logger.debug(TAG, "Failed to move cursor to first row (no query results).");
                cursor.close();
                return listTracks;
            }

            // retrieve the indices of the columns where the ID, title, etc. of the song are
            int artistColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
            int artistIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID);
            int titleColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
            int durationColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
            int id = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
            int file_path = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
            int dateModified = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_MODIFIED);

            // add each existing song file to the list
            do {
                long tid = cursor.getLong(id);
                String artist = cursor.getString(artistColumn);
                long artistId = cursor.getLong(artistIdColumn);
                String title = cursor.getString(titleColumn);
                long duration = cursor.getLong(durationColumn);
                final String path = cursor.getString(file_path);
                // DATE_MODIFIED is in seconds, so it is multiplied by 1000 for Date. For example,
                // 1,600,000,000 becomes 1,600,000,000,000 ms.
                long lMillisecond = cursor.getLong(dateModified) * 1000L;
                Date date = new Date(lMillisecond);

                if (!StringUtils.isEmpty(path)) {
                    File f = new File(path);
                    if (f.exists() && f.isFile()) {
                        UserObject user = new UserObject(artist);
                        user.setId(String.valueOf(artistId));
                        TrackObject t = new TrackObject(tid, path, title);
                        t.setUserObject(user);
                        t.setDateCreated(date);
                        t.setDuration(duration);
                        listTracks.add(t);
                    }
                }
            } while (cursor.moveToNext());

            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listTracks;
    }

    /**
     * Sorts in place by date created, newest first. Returns false for a null or empty list, or
     * when the sort throws, as it does on a track with no date.
     */
    public boolean sortByDateCreated(ArrayList<TrackObject> tracks) {
        boolean result = false;
        if (tracks != null && tracks.size() > 0) {
            try {
                Collections.sort(tracks, new Comparator() {
                    @Override
                    public int compare(Object object1, Object object2) {
                        return compareByDate((TrackObject) object1, (TrackObject) object2);
                    }

                    // newest first
                    public int compareByDate(TrackObject o1, TrackObject o2) {
                        Date value1 = o1.getDateCreated();
                        Date value2 = o2.getDateCreated();
                        return value2.compareTo(value1);
                    }
                });
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public ArrayList<TrackObject> getAllTracks() {
        return allTracks;
    }

    /**
     * Keeps the tracks whose files are still on disk. Without preferCache the media store is read
     * again first, so files added or removed since the last read show.
     */
    public ArrayList<TrackObject> filterExistingTracks(Context c, ArrayList<TrackObject> listTracks, boolean preferCache) {
        // Rereading rebuilds the device list, favourite flags included, and the passed list is
        // ignored. Each file is checked again anyway, so a file deleted after the scan is left
        // out.
        if (!preferCache) {
            allTracks = null;
            loadAllTracks(c);
            listTracks = allTracks;
        }
        ArrayList<TrackObject> result = new ArrayList<>();
        if (listTracks != null) {
            for (TrackObject t : listTracks) {
                if (!StringUtils.isEmpty(t.getPath()) && new File(t.getPath()).isFile()) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    /**
     * Works on a shallow copy; the caller's list is never changed and null gives null. Each insert
     * is checked against the original size, and earlier inserts shift later items. For example, if
     * adPositions held 3 and 10, a 12-item list gets placeholders at 3 and then 10, giving 14
     * items. No placeholders are added when offline, when the list is empty or when includeHeader
     * is false.
     */
    public ArrayList<TrackObject> insertNativeAdsTracks(Context c, ArrayList<TrackObject> listTracks, boolean includeHeader) {
        ArrayList<TrackObject> listTemp = null;
        if (listTracks != null) {
            listTemp = (ArrayList<TrackObject>) listTracks.clone();
            int sizeList = listTemp.size();
            if (includeHeader && sizeList > 0 && NetworkUtils.isOnline(c)) {
                for (int i = 0; i < adPositions.length; i++) {
                    //Insert ads into list at suitable position
                    if (sizeList >= adPositions[i] + 1) {
                        // Each placeholder is an empty track marked as an ad. saveTrackList drops
                        // these before writing.
                        TrackObject nativeAds = new TrackObject();
                        nativeAds.setNativeAds(true);
                        try {
                            listTemp.add(adPositions[i], nativeAds);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return listTemp;
    }


    /**
     * Uses the same placement as insertNativeAdsTracks, but with no includeHeader switch. Returns
     * a shallow copy with empty ad playlists at the adPositions slots that fit the original size,
     * only when online. A null list returns null.
     */
    public ArrayList<PlaylistObject> insertNativeAdsPlaylists(Context c, ArrayList<PlaylistObject> listPlaylist) {
        ArrayList<PlaylistObject> listTemp = null;
        if (listPlaylist != null) {
            listTemp = (ArrayList<PlaylistObject>) listPlaylist.clone();
            int sizeList = listTemp.size();
            if (sizeList > 0 && NetworkUtils.isOnline(c)) {
                for (int i = 0; i < adPositions.length; i++) {
                    //Insert ads into list at suitable position
                    if (sizeList >= adPositions[i] + 1) {
                        PlaylistObject playlistNativeAds = new PlaylistObject();
                        playlistNativeAds.setNativeAds(true);
                        try {
                            listTemp.add(adPositions[i], playlistNativeAds);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return listTemp;
    }

    /**
     * Sets each given track's favourite flag from the favourites list by id. When favourites are
     * empty or not loaded, flags are neither set nor cleared.
     */
    public void updateFavorites(ArrayList<TrackObject> listTracks) {
        if (favoriteTracks != null && favoriteTracks.size() > 0 && listTracks != null && listTracks.size() > 0) {
            for (TrackObject t : listTracks) {
                t.setFavorites(isFavorite(t.getId()));
            }
        }
    }

    /**
     * Changes only the first track with the id, so a list holding the id twice keeps the other
     * entry's flag.
     */
    public void setFavorite(ArrayList<TrackObject> listTrack, long id, boolean favorite) {
        if (listTrack == null || listTrack.size() <= 0)
            return;

        for (TrackObject t : listTrack) {
            if (t.getId() == id) {
                t.setFavorites(favorite);
                break;
            }
        }
    }

    public ArrayList<HotMusicObject> getHotMusicList() {
        return hotMusicList;
    }

    public ArrayList<TrackObject> getHeaderTracks() {
        return headerTracks;
    }

    public void setHeaderTracks(ArrayList<TrackObject> headerTracks) {
        this.headerTracks = headerTracks;
    }

    public GenreObject getSelectedGenre() {
        return selectedGenre;
    }

    public void setSelectedGenre(GenreObject selectedGenre) {
        this.selectedGenre = selectedGenre;
    }


    /**
     * Static lookup by id. An id of 0 always gives false, as does a null or empty list.
     */
    public static boolean containsTrack(ArrayList<TrackObject> trackList, long trackId) {
        boolean result = false;

        try {
            if (trackList == null || trackList.size() <= 0 || trackId == 0)
                return result;

            for (TrackObject t : trackList) {
                if (trackId == t.getId()) {// check in list
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * newTrack must not be null, because its id is read before the lookup.
     */
    public static boolean containsTrackObject(ArrayList<TrackObject> listTrack, TrackObject newTrack) {
        return containsTrack(listTrack, newTrack.getId());
    }

    /**
     * Writes the new title and artist to the media-store row with the track's id, adding the
     * artist id only when it parses to a non-zero number. In-app lists change only when at least
     * one row was updated. Yet the method returns true for 0 rows too, and false only when an
     * exception is thrown. Example: an id the media store no longer has updates 0 rows, leaves the
     * lists unchanged and returns true.
     */
    public boolean updateSongInfo(Context c, TrackObject t, String artistName, String song) {
        boolean isSuccessful = false;
        try {
            int success = 0;
            // The 1 is only an initial capacity, and the map grows to hold all three values.
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.AudioColumns.TITLE, song);
            values.put(MediaStore.Audio.AudioColumns.ARTIST, artistName);

            UserObject user = t.getUserObject();
            String strIdArtist = user != null ? user.getId() : null;
            // A user id that StringUtils.isNumeric rejects, or a missing user, gives 0, and the
            // artist id column is then left out. For example, "42" gives 42.
            int idArtist = StringUtils.isNumeric(strIdArtist) ? Integer.parseInt(strIdArtist) : 0;
            Logger.debug(TAG, "======>idArtist=" + idArtist);
            if (idArtist != 0)
                values.put(MediaStore.Audio.AudioColumns.ARTIST_ID, idArtist);

            //Update in the media store
            Uri uriSong = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The id goes straight into the where clause as a number, with no selection arguments.
            String whereSong = MediaStore.Audio.Media._ID + "=" + t.getId();
            success = c.getContentResolver().update(uriSong, values, whereSong, null);

            Logger.debug(TAG, "======>renameOfSong=" + success);
            if (success > 0) {
                //Update inside app
                updateTrackInLists(t.getId(), artistName, song);
            }

            return success >= 0;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccessful;
    }

    /**
     * Applies the new names to every in-memory list. Each of the three saved lists that held the
     * track has its file rewritten. The device and player lists change in memory only.
     */
    private void updateTrackInLists(long trackId, String strArtistName, String songTitle) {
        try {
            //Update in the offline (media store) list
            updateTrackInList(allTracks, trackId, strArtistName, songTitle);

            //Update in all track list
            if (updateTrackInList(tracks, trackId, strArtistName, songTitle)) {
                saveTrackList(5);
            }

            //Update in favorite list
            if (updateTrackInList(favoriteTracks, trackId, strArtistName, songTitle)) {
                saveTrackList(1);
            }

            //Update in history list
            if (updateTrackInList(historyTracks, trackId, strArtistName, songTitle)) {
                saveTrackList(10);
            }

            //Update in player list
            updateTrackInList(PlayerController.getInstance().getPlaylist(), trackId, strArtistName, songTitle);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Updates the first track with the id: the artist name goes into its user object when one
     * exists, and the title is always set. Returns true when a track was found.
     */
    private boolean updateTrackInList(ArrayList<TrackObject> tracks, long trackId, String artistName, String songTitle) {
        if (tracks != null && tracks.size() > 0) {
            for (TrackObject t : tracks) {
                if (t.getId() == trackId) {
                    UserObject user = t.getUserObject();
                    if (user != null) {
                        user.setUsername(artistName);
                    }
                    t.setTitle(songTitle);
                    return true;
                }
            }
        }
        return false;
    }
}
