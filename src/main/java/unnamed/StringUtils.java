/*
 * Small string helpers for URL encoding, numeric checks and emptiness.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {
  public static final String TAG = StringUtils.class.getSimpleName();

  public static String urlEncode(String value) {
    // null and "" are returned unchanged. URLEncoder turns a space into '+'.
    if (value != null && !value.equals("")) {
      try {
        value = URLEncoder.encode(value, "UTF-8");
      } catch (UnsupportedEncodingException ex) {
        Logger.debug(TAG, "---------->encodeError=" + ex.getMessage());
        ex.printStackTrace();
      }
    }
    return value;
  }

  public static boolean isNumeric(String str) {
    // Because \d* may match no digits, "", "-" and ".5" match, while "1." does not. A null str
    // throws.
    return str.matches("[+-]?\\d*(\\.\\d+)?");
  }

  public static boolean isEmpty(String content){
    return content==null || content.equals("");
  }
}
