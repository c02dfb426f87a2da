/*
 * Groups one genre's top chart and trending track lists, with a resource id for each list, a genre
 * id for each list and a clear-cache flag for each list. Both lists start null and are filled
 * later through their setters. onDestroy empties and drops them, after which their getters return
 * null again.
 */
package music.dzu.musicplayer.model;

import java.util.ArrayList;

public class HotMusicObject {
    private String genre;
    private int resIdTopChart;
    private int resIdTrending;
    private int type;
    private ArrayList<TrackObject> listTopChartsObjects;
    private ArrayList<TrackObject> listTrendingObjects;

    private String genreIdTopHome;
    private String genreIdTrendingHome;

    private boolean isNeedClearCacheTop;
    private boolean isNeedClearCacheTrending;

    /**
     * The trending resource id comes before the top chart one, unlike the field order; swapping
     * the arguments swaps which list each id belongs to.
     */
    public HotMusicObject(int type, String genre, int resIdTrending, int resIdTopChart) {
        this.genre = genre;
        this.type = type;
        this.resIdTrending = resIdTrending;
        this.resIdTopChart = resIdTopChart;
    }

    public ArrayList<TrackObject> getListTopChartsObjects() {
        return listTopChartsObjects;
    }

    public void setListTopChartsObjects(ArrayList<TrackObject> listTopChartsObjects) {
        this.listTopChartsObjects = listTopChartsObjects;
    }

    public ArrayList<TrackObject> getListTrendingObjects() {
        return listTrendingObjects;
    }

    public void setListTrendingObjects(ArrayList<TrackObject> listTrendingObjects) {
        this.listTrendingObjects = listTrendingObjects;
    }

    public int getResIdTopChart() {
        return resIdTopChart;
    }

    public int getResIdTrending() {
        return resIdTrending;
    }

    /**
     * Clears each list and then drops the reference, so any caller still holding one of these
     * lists sees it emptied. A null list is skipped, so a second call does nothing.
     */
    public void onDestroy() {
        try {
            if (listTopChartsObjects != null) {
                listTopChartsObjects.clear();
                listTopChartsObjects = null;
            }

            if (listTrendingObjects != null) {
                listTrendingObjects.clear();
                listTrendingObjects = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getGenre() {
        return genre;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getGenreIdTopHome() {
        return genreIdTopHome;
    }

    public void setGenreIdTopHome(String genreIdTopHome) {
        this.genreIdTopHome = genreIdTopHome;
    }

    public String getGenreIdTrendingHome() {
        return genreIdTrendingHome;
    }

    public void setGenreIdTrendingHome(String genreIdTrendingHome) {
        this.genreIdTrendingHome = genreIdTrendingHome;
    }

    public boolean isNeedClearCacheTop() {
        return isNeedClearCacheTop;
    }

    public void setNeedClearCacheTop(boolean needClearCacheTop) {
        isNeedClearCacheTop = needClearCacheTop;
    }

    public boolean isNeedClearCacheTrending() {
        return isNeedClearCacheTrending;
    }

    public void setNeedClearCacheTrending(boolean needClearCacheTrending) {
        isNeedClearCacheTrending = needClearCacheTrending;
    }
}
