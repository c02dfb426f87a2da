/*
 * Builds request URLs for remote music services and fetches them through HttpHelper. The response
 * streams go to JsonParser, which turns them into track and playlist lists. A playable stream URL
 * comes from the redirect Location header, with a JSON field as the fallback. A null result means
 * failure.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import music.dzu.musicplayer.model.PlaylistObject;
import music.dzu.musicplayer.model.TrackObject;

import org.json.JSONObject;

public class MusicApi implements AdapterConstants {
  public static final String TAG = MusicApi.class.getSimpleName();

  public static String getRedirectUrl(final String originUrl){
	  String result = null;
	  if (!StringUtils.isEmpty(originUrl)) {
		  try {
			  URL url = new URL(HttpHelper.serviceUrl(originUrl));
			  HttpURLConnection con = (HttpURLConnection) url.openConnection();
			  // Redirects are not followed, so the 3xx response and its Location header stay
			  // readable.
			  con.setInstanceFollowRedirects(false);
			  con.setReadTimeout(5000);
			  // Only a 5-second read timeout is set. getResponseCode opens the connection itself.
			  int status = con.getResponseCode();
			  boolean redirect = false;
				// Only 301, 302 and 303 count as redirects; any other status leaves result null.
				if (status != HttpURLConnection.HTTP_OK) {
					if (status == HttpURLConnection.HTTP_MOVED_TEMP
							|| status == HttpURLConnection.HTTP_MOVED_PERM
							|| status == HttpURLConnection.HTTP_SEE_OTHER)
						redirect = true;
				}

				if (redirect) {
					result = con.getHeaderField("Location");
                }
				con.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

  public static ArrayList<TrackObject> getTopTracksByGenre(String genre,String genreId,int offset, int limit) {
    return getChartTracks(genre,genreId,"top", offset,limit);
  }

  public static ArrayList<TrackObject> getChartTracks(String genre,String genreId,String type,int offset, int limit) {
    ArrayList<TrackObject> tracks = null;
    String streamUrl = "https://api-v2.soundcloud.com/charts?";
    streamUrl = streamUrl + String.format("&kind=%1$s", type);
    streamUrl = streamUrl + String.format("&client_id=%1$s", "YOUR_SOUNDCLOUD_CLIENT_ID");
    streamUrl = streamUrl + String.format("&genre=soundcloud:genres:%1$s", genre);
    streamUrl = streamUrl + String.format("&offset=%1$s&limit=%2$s", String.valueOf(offset), String.valueOf(limit));
    streamUrl = streamUrl + "&linked_partitioning=1";

    Logger.debug(MusicApi.TAG, "==============>getListHotTrackObjectsInGenre="+streamUrl);
    InputStream inputStream = HttpHelper.openStream(streamUrl);
    if (inputStream != null) {
      tracks = JsonParser.parseChartTrackList(inputStream);
      if(tracks!=null && tracks.size()>0){
        // Each track gets a running chart position that starts at offset. For example, offset 20
        // numbers three tracks 20, 21 and 22. Only the local copy of offset changes.
        for(TrackObject o : tracks){
          o.setGenreId(genreId);
          o.setTopIndex(offset);
          offset++;
        }
      }
    }

    return tracks;
  }

  public static ArrayList<TrackObject> searchTracks(String query,int offset,int limit) {
    String streamUrl = "http://api.soundcloud.com/tracks.json";
    streamUrl = streamUrl + String.format("?client_id=%1$s", "YOUR_SOUNDCLOUD_CLIENT_ID");
    // The query is appended as given, without encoding.
    streamUrl = streamUrl + String.format("&q=%1$s", query);
    streamUrl = streamUrl + String.format("&offset=%1$s&limit=%2$s",String.valueOf(offset),String.valueOf(limit));

    Logger.debug(MusicApi.TAG, "==============>getListTrackObjectsByQuery="+streamUrl);
    InputStream inputStream = HttpHelper.openStream(streamUrl);
    if (inputStream != null) {
      return JsonParser.parseTrackList(inputStream);
    }

    return null;
  }

  public static String getStreamUrl(long id) {
    String streamUrl = null;
    String url = String.format("http://api.soundcloud.com/tracks/%1$s/stream?client_id=%2$s",String.valueOf(id),"YOUR_SOUNDCLOUD_CLIENT_ID");
    // The redirect target is tried first. Any non-empty Location value is returned at once.
    streamUrl = getRedirectUrl(url);
    if(!StringUtils.isEmpty(streamUrl)){
      return streamUrl;
    }
    //failover
    String jsonData = HttpHelper.fetchString(url);
    if (!StringUtils.isEmpty(jsonData)) {
      try {
        JSONObject object = new JSONObject(jsonData);
        url = object.getString("http_mp3_128_url");
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      // If parsing fails or the key is missing, url still holds the request URL, so that request
      // URL is returned.
      return url;
    }
    return null;
  }

  public static ArrayList<PlaylistObject> getTopMusic(int limit){
    try {
      // The default locale's country code picks the regional chart.
      String url = String.format("https://itunes.apple.com/%1$s/rss/topsongs/limit=%2$s/json", Locale.getDefault().getCountry(),String.valueOf(limit));
      Logger.debug(MusicApi.TAG, "============>getListTopMusic="+url);
      InputStream inputStream = HttpHelper.openStream(url);
      if (inputStream != null) {
        // Any exception, including one from parsing, is printed and gives null.
        return JsonParser.parseTopMusicList(inputStream);
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }

    return null;
  }

}
