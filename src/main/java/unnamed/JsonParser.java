package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;

import music.dzu.musicplayer.model.GenreObject;
import music.dzu.musicplayer.model.PlaylistObject;
import music.dzu.musicplayer.model.ResultCollectionObject;
import music.dzu.musicplayer.model.TrackObject;

/**
 * Turns the stored files and the services' JSON replies into model objects. Malformed input gives
 * null; every stream passed in is closed.
 */
public class JsonParser {
  private static final Type PLAYLIST_LIST = new TypeToken<ArrayList<PlaylistObject>>() {
  }.getType();
  private static final Type TRACK_LIST = new TypeToken<ArrayList<TrackObject>>() {
  }.getType();
  private static final Type GENRE_LIST = new TypeToken<ArrayList<GenreObject>>() {
  }.getType();

  /**
   * The playlists file (a JSON array of playlists). Null, blank or malformed text gives null.
   */
  public static ArrayList<PlaylistObject> parsePlaylists(String json) {
    return fromString(json, PLAYLIST_LIST);
  }

  /**
   * A stored track list file: a JSON array of tracks as saveTrackList writes it.
   */
  public static ArrayList<TrackObject> parseTracks(InputStream in) {
    return fromStream(in, TRACK_LIST);
  }

  /**
   * A genres asset: a JSON array of {id, name, keyword}.
   */
  public static ArrayList<GenreObject> parseGenres(String json) {
    return fromString(json, GENRE_LIST);
  }

  /**
   * The charts reply {"collection":[{"track":{...}}, ...]}. A well-formed reply without tracks
   * gives an empty list.
   */
  public static ArrayList<TrackObject> parseChartTrackList(InputStream in) {
    ResultCollectionObject result = fromStream(in, ResultCollectionObject.class);
    if (result == null) {
      return null;
    }
    ArrayList<TrackObject> tracks = result.getListTrackObjects();
    return tracks != null ? tracks : new ArrayList<TrackObject>();
  }

  /**
   * The search reply: a JSON array of tracks.
   */
  public static ArrayList<TrackObject> parseTrackList(InputStream in) {
    return fromStream(in, TRACK_LIST);
  }

  /**
   * The top-songs feed {"feed":{"entry":[...]}}: each entry becomes a playlist named after the
   * song, with its artist and the last (largest) image as artwork.
   */
  public static ArrayList<PlaylistObject> parseTopMusicList(InputStream in) {
    JsonObject root = fromStream(in, JsonObject.class);
    if (root == null) {
      return null;
    }
    try {
      ArrayList<PlaylistObject> playlists = new ArrayList<>();
      JsonObject feed = root.getAsJsonObject("feed");
      JsonArray entries = feed != null ? feed.getAsJsonArray("entry") : null;
      if (entries != null) {
        for (JsonElement element : entries) {
          JsonObject entry = element.getAsJsonObject();
          long id = Long.parseLong(entry.getAsJsonObject("id").getAsJsonObject("attributes").get("im:id").getAsString());
          PlaylistObject playlist = new PlaylistObject(id, label(entry.get("im:name")));
          playlist.setArtist(label(entry.get("im:artist")));
          JsonArray images = entry.getAsJsonArray("im:image");
          if (images != null && images.size() > 0) {
            playlist.setArtwork(label(images.get(images.size() - 1)));
          }
          playlists.add(playlist);
        }
      }
      return playlists;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private static String label(JsonElement element) {
    if (element == null || !element.isJsonObject()) {
      return null;
    }
    JsonElement label = element.getAsJsonObject().get("label");
    return label != null && !label.isJsonNull() ? label.getAsString() : null;
  }

  private static <T> T fromString(String json, Type type) {
    if (json == null || json.trim().isEmpty()) {
      return null;
    }
    try {
      return new Gson().fromJson(json, type);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private static <T> T fromStream(InputStream in, Type type) {
    if (in == null) {
      return null;
    }
    Reader reader = null;
    try {
      reader = new InputStreamReader(in, "UTF-8");
      return new Gson().fromJson(reader, type);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      try {
        if (reader != null) {
          reader.close();
        } else {
          in.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
