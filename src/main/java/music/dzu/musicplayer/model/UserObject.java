package music.dzu.musicplayer.model;

import com.google.gson.annotations.SerializedName;

/**
 * The uploader of a track. For offline tracks it carries the media store's artist name and id.
 */
public class UserObject {

    @SerializedName("id")
    private String id;

    @SerializedName("username")
    private String username;

    @SerializedName("avatar_url")
    private String avatar;

    public UserObject() {

    }

    public UserObject(String username) {
        this.username = username;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * A copy with the same id, name and avatar, so a cloned track can be renamed without touching
     * the original.
     */
    public UserObject cloneObject() {
        UserObject cloneUserObject = new UserObject(username);
        cloneUserObject.setId(id);
        cloneUserObject.setAvatar(avatar);
        return cloneUserObject;
    }
}
