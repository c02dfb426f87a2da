/*
 * Keeps downloaded tracks in one SQLite table and rebuilds TrackObjects from it, grouped by genre
 * id. open must come before any read, insert or delete, since those use the database field
 * directly and it is null until then or after close. Every public method is synchronized on the
 * instance, so calls from several threads run one at a time. insertTrack turns a track's property
 * map into column values, getTracksByGenre reads a page of rows back through readTrack, and the
 * helper creates the table or, on a version change, drops and recreates it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Map;

import music.dzu.musicplayer.model.TrackObject;
import music.dzu.musicplayer.model.UserObject;

/**
 * SQLite cache of chart and genre tracks, keyed by genre id. The columns are the keys of
 * TrackObject.getPropertiesToImport; a track id is stored once per genre id, a later insert
 * replacing the earlier row.
 */
public class TrackDatabase {
  private static final String DATABASE_NAME = "tracks.db";
  /**
   * Raising this runs onUpgrade, which drops the table and every cached track with it.
   */
  private static final int DATABASE_VERSION = 1;
  private static final String TABLE = "tracks";

  /**
   * Autoincremented, so each new or replacing insert gets a larger number; readTrack exposes it as
   * the track's docId.
   */
  private static final String COLUMN_ROW_ID = "_id";
  private static final String COLUMN_ID = "id";
  private static final String COLUMN_DURATION = "duration";
  private static final String COLUMN_TITLE = "title";
  private static final String COLUMN_PERMALINK_URL = "permalink_url";
  private static final String COLUMN_PLAYBACK_COUNT = "playback_count";
  private static final String COLUMN_TOP_INDEX = "top_index";
  private static final String COLUMN_ARTWORK_URL = "artwork_url";
  private static final String COLUMN_DESCRIPTION = "description";
  private static final String COLUMN_USER_ID = "user_id";
  private static final String COLUMN_USERNAME = "username";
  private static final String COLUMN_AVATAR_URL = "avatar_url";
  private static final String COLUMN_GENRE_ID = "genreId";

  /**
   * The UNIQUE pair is what makes CONFLICT_REPLACE in insertTrack replace a row; SQLite deletes
   * the old row and inserts a new one with a new _id, so a replaced track moves to the end of
   * insertion order.
   */
  private static final String SQL_CREATE = "CREATE TABLE " + TABLE + " ("
      + COLUMN_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
      + "type INTEGER, "
      + COLUMN_ID + " TEXT NOT NULL, "
      + COLUMN_DURATION + " TEXT, "
      + COLUMN_TITLE + " TEXT, "
      + COLUMN_PERMALINK_URL + " TEXT, "
      + COLUMN_PLAYBACK_COUNT + " INTEGER, "
      + COLUMN_TOP_INDEX + " INTEGER, "
      + COLUMN_ARTWORK_URL + " TEXT, "
      + COLUMN_DESCRIPTION + " TEXT, "
      + COLUMN_USER_ID + " TEXT, "
      + COLUMN_USERNAME + " TEXT, "
      + COLUMN_AVATAR_URL + " TEXT, "
      + COLUMN_GENRE_ID + " TEXT, "
      + "UNIQUE (" + COLUMN_GENRE_ID + ", " + COLUMN_ID + "))";

  /**
   * Ends in ORDER BY on purpose; getTracksByGenre appends one of the two orderings below and the
   * LIMIT and OFFSET placeholders.
   */
  private static final String SQL_SELECT_BY_GENRE = "SELECT * FROM " + TABLE + " WHERE " + COLUMN_GENRE_ID + " = ? ORDER BY ";
  /**
   * Tracks with equal top_index keep the order they were inserted in.
   */
  private static final String ORDER_TOP_INDEX = COLUMN_TOP_INDEX + " ASC, " + COLUMN_ROW_ID + " ASC";
  private static final String ORDER_INSERTED = COLUMN_ROW_ID + " ASC";

  private DatabaseHelper helper;
  private SQLiteDatabase database;

  /**
   * Calling it again while open does nothing; the application context is used so the helper does
   * not hold on to the caller.
   */
  public synchronized void open(Context context) {
    if (isOpen()) {
      return;
    }
    helper = new DatabaseHelper(context.getApplicationContext());
    // On the first run this creates the file and calls onCreate to build the table.
    database = helper.getWritableDatabase();
  }

  /**
   * Clearing both fields lets a later open start over with a new helper.
   */
  public synchronized void close() {
    if (helper != null) {
      helper.close();
    }
    helper = null;
    database = null;
  }

  public synchronized boolean isOpen() {
    return database != null && database.isOpen();
  }

  /**
   * The tracks stored under genreId, sorted by top index (sort) or in insertion order, skipping
   * offset rows and returning at most limit. Each track's docId is its row id.
   */
  public synchronized ArrayList<TrackObject> getTracksByGenre(String genreId, boolean sort, int offset, int limit) {
    ArrayList<TrackObject> tracks = new ArrayList<>();
    // For example offset 20 and limit 10 return the 21st to 30th rows of that genre in the chosen
    // order.
    String sql = SQL_SELECT_BY_GENRE + (sort ? ORDER_TOP_INDEX : ORDER_INSERTED) + " LIMIT ? OFFSET ?";
    Cursor cursor = database.rawQuery(sql, new String[]{genreId, String.valueOf(limit), String.valueOf(offset)});
    try {
      while (cursor.moveToNext()) {
        tracks.add(readTrack(cursor));
      }
    } finally {
      cursor.close();
    }
    return tracks;
  }

  /**
   * Stores the track under its genre id; a row with the same genre id and track id is replaced.
   */
  public synchronized void insertTrack(TrackObject track) {
    ContentValues values = new ContentValues();
    for (Map.Entry<String, Object> field : track.getPropertiesToImport().entrySet()) {
      Object value = field.getValue();
      if (value == null) {
        values.putNull(field.getKey());
      } else if (value instanceof Integer) {
        values.put(field.getKey(), (Integer) value);
      } else if (value instanceof Long) {
        values.put(field.getKey(), (Long) value);
      } else {
        // Anything other than Integer or Long is stored as its string form, which readTrack parses
        // back for id and duration.
        values.put(field.getKey(), String.valueOf(value));
      }
    }
    database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  public synchronized void deleteTracksByGenre(String genreId) {
    database.delete(TABLE, COLUMN_GENRE_ID + " = ?", new String[]{genreId});
  }

  private static TrackObject readTrack(Cursor cursor) {
    TrackObject track = new TrackObject();
    // The id column is NOT NULL, so this only fails if the stored text is not a number.
    track.setId(Long.parseLong(getString(cursor, COLUMN_ID)));
    String duration = getString(cursor, COLUMN_DURATION);
    // A missing duration reads as 0.
    track.setDuration(duration != null ? Long.parseLong(duration) : 0);
    track.setTitle(getString(cursor, COLUMN_TITLE));
    track.setPermalinkUrl(getString(cursor, COLUMN_PERMALINK_URL));
    // Play count and top index are read without a null check; a NULL cell comes back as 0 from the
    // cursor.
    track.setPlaybackCount(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_PLAYBACK_COUNT)));
    track.setTopIndex(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TOP_INDEX)));
    track.setArtworkUrl(getString(cursor, COLUMN_ARTWORK_URL));
    track.setDescription(getString(cursor, COLUMN_DESCRIPTION));

    String userId = getString(cursor, COLUMN_USER_ID);
    String username = getString(cursor, COLUMN_USERNAME);
    String avatarUrl = getString(cursor, COLUMN_AVATAR_URL);
    // A user object is attached only when at least one of the three user columns has a value;
    // otherwise the track has none.
    if (userId != null || username != null || avatarUrl != null) {
      UserObject user = new UserObject(username);
      user.setId(userId);
      user.setAvatar(avatarUrl);
      track.setUserObject(user);
    }

    track.setGenreId(getString(cursor, COLUMN_GENRE_ID));
    track.setDocId(String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ROW_ID))));
    return track;
  }

  private static String getString(Cursor cursor, String column) {
    int index = cursor.getColumnIndexOrThrow(column);
    // Checked first so a NULL cell gives Java null rather than relying on what getString returns
    // for it.
    return cursor.isNull(index) ? null : cursor.getString(index);
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Cached tracks are not migrated; an upgrade starts with an empty table.
      db.execSQL("DROP TABLE IF EXISTS " + TABLE);
      onCreate(db);
    }
  }
}
