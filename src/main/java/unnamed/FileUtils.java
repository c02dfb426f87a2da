/*
 * Reads and writes whole UTF-8 text files through Okio, reads asset files as text, and checks the
 * platform API level. File errors are printed and become a no-op or a null result.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class FileUtils {
  private static final String TAG = FileUtils.class.getSimpleName();

  public static void writeString(String dirPath, String fileName, String data){
    // A null argument only prints a stack trace of a new exception; nothing is written and nothing
    // is thrown.
    if(dirPath==null || fileName==null || data==null) new Exception(TAG+": Some content can not null").printStackTrace();
    else{
      File dirFolder = new File(dirPath);
      if(!dirFolder.exists()){
        // The result of mkdirs is ignored, so a failed directory creation shows up as an exception
        // from the sink below.
        dirFolder.mkdirs();
      }

      File file = new File(dirPath,fileName);
      // Okio.sink(file) replaces any existing contents. Try-with-resources flushes and closes the
      // sink.
      try (BufferedSink bufferedSink = Okio.buffer(Okio.sink(file))) {
        bufferedSink.writeUtf8(data);
      }catch(Exception ex){
        ex.printStackTrace();
      }
    }
  }

  public static String readString(String dirPath, String fileName){
    try{
      File file = new File(dirPath,fileName);
      // A missing file, or a path that is a directory, returns null, the same as a read error.
      if(file.exists() && file.isFile()){
        try (BufferedSource bufferedSource = Okio.buffer(Okio.source(file))) {
          return bufferedSource.readUtf8();
        }
      }
    }catch(Exception ex){
      Log.e(TAG,"--->error when read string"+ex.getMessage());
      ex.printStackTrace();
    }
    return null;
  }

  public static String readAsset(Context context, String filename) {
    try (InputStream is = context.getAssets().open(filename);
         BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
      StringBuilder buf = new StringBuilder();
      String line;
      // readLine strips line terminators and each line gets '\n' appended, so "a\r\nb" becomes
      // "a\nb\n". Bytes are decoded with the platform default charset.
      while ((line = reader.readLine()) != null) {
        buf.append(line);
        buf.append('\n');
      }
      return buf.toString();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static boolean isLollipopOrLater(){
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  public static boolean isMarshmallowOrLater(){
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }
}
