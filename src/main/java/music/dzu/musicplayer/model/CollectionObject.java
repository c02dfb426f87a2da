/*
 * Wraps one item of a collection response; Gson fills its track from the JSON key "track".
 */
package music.dzu.musicplayer.model;

import com.google.gson.annotations.SerializedName;

public class CollectionObject {

    @SerializedName("track")
    private TrackObject trackObject;

    public TrackObject getTrackObject() {
        return trackObject;
    }

    public void setTrackObject(TrackObject trackObject) {
        this.trackObject = trackObject;
    }
}
