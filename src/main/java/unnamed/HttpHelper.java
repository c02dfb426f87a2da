package unnamed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpHelper {
  private static final Pattern URL_PATTERN = Pattern.compile("[^/]+$");
  private static final String TAG = HttpHelper.class.getSimpleName();
  private static final String SERVICES_PROPERTY = "musicplayer.services";
  private static final Pattern URL_ORIGIN = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*");

  /**
   * When the system property musicplayer.services is set (e.g. "http://127.0.0.1:8080"), the
   * scheme and host of url are replaced by it and the path and query are kept; unset, url is
   * returned as it is.
   */
  public static String serviceUrl(String url) {
    String services = System.getProperty(SERVICES_PROPERTY);
    if (StringUtils.isEmpty(services) || url == null) {
      return url;
    }
    return URL_ORIGIN.matcher(url).replaceFirst(Matcher.quoteReplacement(services));
  }

  /**
   * Returns the whole body for a 200 reply, and any other status or an error gives null. It waits
   * up to 35 s to connect and 20 s per read.
   */
  public static String fetchString(String urlString) {
    String result = null;
    try {
      URL url = new URL(serviceUrl(urlString));
      HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setReadTimeout(20000); // 20 seconds
      urlConnection.setConnectTimeout(35000); // 35 seconds
      urlConnection.setRequestMethod("GET");
      urlConnection.setDoInput(true);
      urlConnection.connect();

      int response = urlConnection.getResponseCode();
      Logger.debug(TAG, "The response is: " + response);
      if (response == HttpURLConnection.HTTP_OK) {
        InputStream inputStream = urlConnection.getInputStream();
        result = HttpHelper.readStream(inputStream);
      }
      urlConnection.disconnect();
    } catch (final Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Sends the same request as fetchString but returns the open body stream, which the caller must
   * close. A non-200 reply or an error gives null.
   */
  public static InputStream openStream(String urlString) {
    InputStream inputStream = null;
    try {
      URL url = new URL(serviceUrl(urlString));
      HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setReadTimeout(20000); // 20 seconds
      urlConnection.setConnectTimeout(35000); // 35 seconds
      urlConnection.setRequestMethod("GET");
      urlConnection.setDoInput(true);
      urlConnection.setUseCaches(false);
      urlConnection.connect();

      int response = urlConnection.getResponseCode();
      Logger.debug(TAG, "The response is: " + response);
      if (response == HttpURLConnection.HTTP_OK) {
        inputStream = urlConnection.getInputStream();
      } else {
        urlConnection.disconnect();
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
    return inputStream;
  }

  /**
   * Lines are joined without separators, so "a\nb" becomes "ab". Bytes are decoded with the
   * platform default charset. The stream is closed, and errors give null.
   */
  public static String readStream(InputStream is) {
    try (BufferedReader r = new BufferedReader(new InputStreamReader(is))) {
      StringBuilder total = new StringBuilder();
      String line;
      while ((line = r.readLine()) != null) {
        total.append(line);
      }
      return total.toString();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

}
