/*
 * Maps a collection response whose items each wrap one track, and flattens those items into a
 * plain track list on demand.
 */
package music.dzu.musicplayer.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResultCollectionObject {

    @SerializedName("collection")
    private ArrayList<CollectionObject> listCollectionObjects;

    private transient ArrayList<TrackObject> listTrackObjects;

    public ArrayList<CollectionObject> getListCollectionObjects() {
        return listCollectionObjects;
    }

    public void setListCollectionObjects(ArrayList<CollectionObject> listCollectionObjects) {
        this.listCollectionObjects = listCollectionObjects;
    }

    public ArrayList<TrackObject> getListTrackObjects() {
        // Rebuilds only when there are items and the cached list is null or empty. Items without a
        // track are skipped, so three items with one null track give two tracks. Returns null when
        // nothing was built yet and the collection is null or empty.
        if (listCollectionObjects != null && listCollectionObjects.size() > 0 && (listTrackObjects == null || listTrackObjects.size() == 0)) {
            this.listTrackObjects = new ArrayList<>();
            for (CollectionObject collectionObject : listCollectionObjects) {
                if (collectionObject.getTrackObject() != null) {
                    listTrackObjects.add(collectionObject.getTrackObject());
                }
            }
        }
        return listTrackObjects;
    }
}
