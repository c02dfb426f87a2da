/*
 * Holds either one genre entry, filled by Gson from the id, name and keyword fields, or one list
 * header built from a resource id. The transient fields are app-side state that Gson neither reads
 * nor writes.
 */
package music.dzu.musicplayer.model;

import com.google.gson.annotations.SerializedName;

public class GenreObject {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("keyword")
    private String keyword;
    /**
     * Transient, like the four fields below, so serialization skips it; within this class only its
     * setter assigns it.
     */
    private transient int sectionFirstPosition;

    private transient boolean isHeader;
    private transient boolean isNeedClearCache;
    private transient int resHeaderId;

    private transient String kind;

    /**
     * Builds a header row: id, name and keyword stay null, so callers tell headers apart by
     * isHeader.
     */
    public GenreObject(boolean isHeader, int resHeaderId) {
        this.isHeader = isHeader;
        this.resHeaderId = resHeaderId;

    }

    /**
     * Builds a genre entry with no header resource; name stays null because it is not a parameter.
     */
    public GenreObject( String id, String keyword,String kind, boolean isNeedClearCache) {
        this.id = id;
        this.keyword = keyword;
        this.kind = kind;
        this.isNeedClearCache = isNeedClearCache;
    }




    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public boolean isNeedClearCache() {
        return isNeedClearCache;
    }

    public void setNeedClearCache(boolean needClearCache) {
        isNeedClearCache = needClearCache;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public void setHeader(boolean header) {
        isHeader = header;
    }

    public int getResHeaderId() {
        return resHeaderId;
    }

    public void setResHeaderId(int resHeaderId) {
        this.resHeaderId = resHeaderId;
    }

    public int getSectionFirstPosition() {
        return sectionFirstPosition;
    }

    public void setSectionFirstPosition(int sectionFirstPosition) {
        this.sectionFirstPosition = sectionFirstPosition;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }
}
