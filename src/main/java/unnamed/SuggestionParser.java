package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the suggest service's toolbar XML, e.g.
 * <toplevel><CompleteSuggestion><suggestion data="..."/></CompleteSuggestion>...</toplevel>.
 */
public class SuggestionParser {

  /**
   * Returns the data attribute of every suggestion element in document order. Malformed XML gives
   * null. The stream is always closed.
   */
  public static ArrayList<String> parse(InputStream in) {
    if (in == null) {
      return null;
    }
    try {
      XmlPullParser parser = Xml.newPullParser();
      // No encoding given: the parser takes it from the XML declaration or the byte order mark.
      parser.setInput(in, null);
      ArrayList<String> suggestions = new ArrayList<>();
      int event = parser.getEventType();
      while (event != XmlPullParser.END_DOCUMENT) {
        if (event == XmlPullParser.START_TAG && "suggestion".equals(parser.getName())) {
          String data = parser.getAttributeValue(null, "data");
          if (data != null) {
            suggestions.add(data);
          }
        }
        event = parser.next();
      }
      return suggestions;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      try {
        in.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
