/*
 * Represents one track: either a streamed one mapped by Gson from JSON, or a local file, told
 * apart only by whether path is empty. Transient fields carry app-side state that Gson neither
 * reads nor writes, such as favorite status, a native ad slot, a document id and a formatted
 * duration. Duration text is computed lazily through getStringDuration, artwork URLs are rewritten
 * when set and when read, and getStreamLink picks either the local path or a remote URL.
 * cloneObject copies a different set of fields for each kind, and getPropertiesToImport flattens
 * the online fields into a map.
 */
package music.dzu.musicplayer.model;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.android.gms.ads.AdRequest;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import unnamed.MusicApi;
import unnamed.NetworkUtils;
import unnamed.StringUtils;

public class TrackObject {

    //offline
    @SerializedName("path")
    private String path;

    @SerializedName("id")
    private long id;

    @SerializedName("duration")
    private long duration;

    @SerializedName("title")
    private String title;


    private transient String genreId;

    @SerializedName("playback_count")
    private long playbackCount;

    @SerializedName("artwork_url")
    private String artworkUrl;

    @SerializedName("user")
    private UserObject userObject;

    @SerializedName("permalink_url")
    private String permalinkUrl;

    @SerializedName("description")
    private String description;

    private transient Date dateCreated;
    private transient boolean isFavorites;
    private transient AdRequest adRequest;
    private transient boolean isNativeAds;
    private transient String strDuration;

    private transient String docId;

    private transient int topIndex;

    /**
     * Creates a placeholder entry for a native ad, with all track fields left at their defaults.
     * Unlike setNativeAds(true), it does not build an AdRequest.
     */
    public TrackObject(boolean isNativeAds) {
        this.isNativeAds = isNativeAds;
    }

    /**
     * Used for online tracks. artworkUrl is assigned directly, so the large-to-crop rewrite of
     * setArtworkUrl is not applied until getArtworkUrl runs.
     */
    public TrackObject(long id, long duration, String title, String artworkUrl) {
        this.id = id;
        this.duration = duration;
        this.title = title;
        this.artworkUrl = artworkUrl;
    }

    /**
     * Used for local tracks: a non-empty path makes isOfflineTrack true.
     */
    public TrackObject(long id, String path, String title) {
        this.id = id;
        this.path = path;
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public TrackObject() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        // The text is filled only while it is empty. Once it has a value, a new duration leaves
        // strDuration unchanged until setStrDuration replaces it. A zero or negative duration
        // leaves it untouched.
        if (StringUtils.isEmpty(strDuration) && duration > 0) {
            strDuration = getStringDuration(duration);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtworkUrl() {
        // Falls back to the uploader's avatar, then stores the rewritten URL, so the first call
        // changes artworkUrl. replace() rewrites every "large" in the URL, e.g. "a-large.jpg"
        // becomes "a-crop.jpg".
        if (StringUtils.isEmpty(artworkUrl) && userObject != null) {
            artworkUrl = userObject.getAvatar();
        }
        if (!StringUtils.isEmpty(artworkUrl) && artworkUrl.contains("large")) {
            artworkUrl = artworkUrl.replace("large", "crop");
        }
        return artworkUrl;
    }

    public void setArtworkUrl(String artworkUrl) {
        this.artworkUrl = artworkUrl;
        // Rewrites on store as well, so a URL set here is already in crop form when it is read
        // back.
        if (!StringUtils.isEmpty(artworkUrl) && artworkUrl.contains("large")) {
            this.artworkUrl = artworkUrl.replace("large", "crop");
        }
    }

    /**
     * Copies by kind. An online copy keeps the permalink, play count, description and top index.
     * An offline copy keeps the path and date, plus artwork passed through setArtworkUrl. The user
     * is copied through its own cloneObject. Ad fields are not copied, so a clone never has
     * isNativeAds set or an AdRequest.
     */
    public TrackObject cloneObject() {
        TrackObject cloneTrackObject = null;
        if (StringUtils.isEmpty(path)) {
            cloneTrackObject = new TrackObject(id, duration, title, artworkUrl);
            if (userObject != null) {
                cloneTrackObject.setUserObject(userObject.cloneObject());
            }
            cloneTrackObject.setPermalinkUrl(permalinkUrl);
            cloneTrackObject.setPlaybackCount(playbackCount);
            cloneTrackObject.setDescription(description);
            cloneTrackObject.setTopIndex(topIndex);
        } else {
            //track offline
            cloneTrackObject = new TrackObject(id, path, title);
            cloneTrackObject.setArtworkUrl(artworkUrl);
            if (userObject != null) {
                cloneTrackObject.setUserObject(userObject.cloneObject());
            }
            // setDuration may fill strDuration here, but setStrDuration below overwrites it with
            // this object's text.
            cloneTrackObject.setDuration(duration);
            cloneTrackObject.setDateCreated(dateCreated);
        }
        cloneTrackObject.setStrDuration(this.strDuration);
        cloneTrackObject.setGenreId(this.genreId);
        cloneTrackObject.setDocId(this.docId);

        cloneTrackObject.setFavorites(isFavorites);
        return cloneTrackObject;
    }

    public String getAuthor() {
        return userObject != null ? userObject.getUsername() : null;
    }

    public long getPlaybackCount() {
        return playbackCount;
    }

    public void setPlaybackCount(long playbackCount) {
        this.playbackCount = playbackCount;
    }

    public String getPermalinkUrl() {
        return permalinkUrl;
    }

    public void setPermalinkUrl(String permalinkUrl) {
        this.permalinkUrl = permalinkUrl;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * Appends id to the external audio content URI; for example, id 42 gives that URI followed by
     * /42.
     */
    public Uri getURI() {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * Decided by the path, as for the whole class: a streamed track without artwork stays online.
     */
    public boolean isOfflineTrack() {
        return !StringUtils.isEmpty(path);
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }

    public void setAdRequest(AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    public boolean isNativeAds() {
        return isNativeAds;
    }

    public void setNativeAds(boolean nativeAds) {
        isNativeAds = nativeAds;
        // Only enabling the flag builds a request; turning it off keeps any earlier request.
        if (isNativeAds) {
            adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        }
    }

    public UserObject getUserObject() {
        return userObject;
    }

    public void setUserObject(UserObject userObject) {
        this.userObject = userObject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStreamLink(Context context) {
        // A local path wins. Otherwise a remote URL is built from id only when the device is
        // online, and null is returned when it is offline.
        return !StringUtils.isEmpty(path) ? path : (NetworkUtils.isOnline(context) ? MusicApi.getStreamUrl(id) : null);
    }

    public boolean isFavorites() {
        return isFavorites;
    }

    public void setFavorites(boolean favorites) {
        this.isFavorites = favorites;
    }

    /**
     * Converts milliseconds to mm:ss, or to hh:mm:ss from one hour up, dropping fractions of a
     * second. For example, 185000 gives 185 s, that is 3 min 5 s, so "03:05". 3725000 gives 62 min
     * 5 s, which becomes 1 h 2 min, so "01:02:05".
     */
    public static String getStringDuration(long durationTrack) {
        String strDuration = null;
        try {

            long duration = durationTrack / 1000;
            int secs = (int) (duration % 60);
            int mins = (int) duration / 60;
            String strSecs = String.valueOf(secs);
            if (strSecs.length() < 2) {
                strSecs = "0" + strSecs;
            }
            if (mins < 60) {
                String strMins = String.valueOf(mins);
                if (strMins.length() < 2) {
                    strMins = "0" + strMins;
                }
                strDuration = strMins + ":" + strSecs;
            } else {
                int hours = mins / 60;
                mins = mins % 60;
                String strHours = String.valueOf(hours);
                // Pads single digits only, so 100 hours or more print in full, for example
                // "100:00:00".
                if (strHours.length() < 2) {
                    strHours = "0" + strHours;
                }
                String strMins = String.valueOf(mins);
                if (strMins.length() < 2) {
                    strMins = "0" + strMins;
                }
                strDuration = strHours + ":" + strMins + ":" + strSecs;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strDuration;
    }

    public String getStrDuration() {
        // Computed on first read when no text is stored and duration is positive. A track with
        // zero duration returns null or whatever text was stored.
        if (StringUtils.isEmpty(strDuration) && duration > 0) {
            strDuration = getStringDuration(duration);
        }
        return strDuration;
    }

    public void setStrDuration(String strDuration) {
        this.strDuration = strDuration;
    }

    public String getGenreId() {
        return genreId;
    }

    public void setGenreId(String genreId) {
        this.genreId = genreId;
    }

    /**
     * Builds the field map for a document. id and duration go in as strings, while play count and
     * top index stay numeric, and type is a fixed value. Artwork, description and genre keys are
     * left out when empty, but title and permalink are put even when null. User keys appear only
     * when a user is set.
     */
    public Map<String, Object> getPropertiesToImport() {
        Map<String, Object> fields = new HashMap<>();
        fields.put("type", -10);
        fields.put("id", String.valueOf(id));
        fields.put("duration", String.valueOf(duration));
        fields.put("title", title);
        fields.put("permalink_url", permalinkUrl);
        fields.put("playback_count", playbackCount);
        fields.put("top_index", topIndex);
        // Reads the field directly, so the avatar fallback in getArtworkUrl is not applied here.
        if (!StringUtils.isEmpty(artworkUrl))
            fields.put("artwork_url", artworkUrl);
        if (!StringUtils.isEmpty(description))
            fields.put("description", description);
        if (userObject != null) {
            fields.put("user_id", userObject.getId());
            fields.put("username", userObject.getUsername());
            fields.put("avatar_url", userObject.getAvatar());
        }
        if (!StringUtils.isEmpty(genreId)) {
            fields.put("genreId", genreId);
        }
        return fields;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public int getTopIndex() {
        return topIndex;
    }

    public void setTopIndex(int topIndex) {
        this.topIndex = topIndex;
    }
}
