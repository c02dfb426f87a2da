package music.dzu.musicplayer.model;

import com.google.android.gms.ads.AdRequest;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A playlist: the user's own (stored in playlists.dat as its track ids) or a top song tile (name,
 * artist and artwork). It can also stand in for a native-ad row. The track objects are not stored;
 * the library manager resolves them from the ids after loading.
 */
public class PlaylistObject {

    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    @SerializedName("artist")
    private String artist;

    @SerializedName("artwork")
    private String artwork;

    @SerializedName("track_ids")
    private ArrayList<Long> listTrackIds = new ArrayList<>();

    /**
     * Transient fields are ignored by Gson. Gson calls the no-arg constructor, so the list is
     * created for loaded playlists too.
     */
    private transient ArrayList<TrackObject> listTrackObjects = new ArrayList<>();
    private transient boolean isNativeAds;
    private transient AdRequest adRequest;

    public PlaylistObject() {

    }

    public PlaylistObject(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtwork() {
        return artwork;
    }

    public void setArtwork(String artwork) {
        this.artwork = artwork;
    }

    /**
     * The list itself, not a copy: callers reorder and clear it in place.
     */
    public ArrayList<TrackObject> getListTrackObjects() {
        return listTrackObjects;
    }

    public ArrayList<Long> getListTrackIds() {
        return listTrackIds;
    }

    /**
     * Appends the track. Its id is appended too only when addId is set; loading passes false
     * because the id is already stored.
     */
    public void addTrackObject(TrackObject t, boolean addId) {
        listTrackObjects.add(t);
        if (addId) {
            listTrackIds.add(t.getId());
        }
    }

    /**
     * Inserts the track at index and its id in front of the id of the track that now follows it
     * (or at the end), so the stored order matches the shown order. Used to move a dragged row.
     */
    public void addTrackObject(int index, TrackObject t) {
        int idIndex = listTrackIds.size();
        if (index < listTrackObjects.size()) {
            int nextIndex = listTrackIds.indexOf(listTrackObjects.get(index).getId());
            if (nextIndex >= 0) {
                idIndex = nextIndex;
            }
        }
        listTrackObjects.add(index, t);
        listTrackIds.add(idIndex, t.getId());
    }

    /**
     * Removes the first track with the same id, and that id, from both lists.
     */
    public void removeTrackObject(TrackObject t) {
        long trackId = t.getId();
        for (int i = 0; i < listTrackObjects.size(); i++) {
            if (listTrackObjects.get(i).getId() == trackId) {
                listTrackObjects.remove(i);
                break;
            }
        }
        listTrackIds.remove(Long.valueOf(trackId));
    }

    /**
     * Removes the track at index and its id. Returns null for an index outside the list.
     */
    public TrackObject removeTrackObject(int index) {
        if (index < 0 || index >= listTrackObjects.size()) {
            return null;
        }
        TrackObject t = listTrackObjects.remove(index);
        listTrackIds.remove(Long.valueOf(t.getId()));
        return t;
    }

    public boolean hasTrack(long id) {
        return listTrackIds.contains(id);
    }

    public boolean isNativeAds() {
        return isNativeAds;
    }

    /**
     * An AdRequest is built only when switching on, as for tracks.
     */
    public void setNativeAds(boolean nativeAds) {
        isNativeAds = nativeAds;
        if (isNativeAds) {
            adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        }
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }
}
