/*
 * Runs tasks on the main thread by posting them to a Handler bound to the main Looper.
 * removeCallbacks drops every post that has not yet run.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {

  private final Handler handler = new Handler(Looper.getMainLooper());

  @Override
  public void execute(Runnable runnable) {
    handler.post(runnable);
  }

  public void removeCallbacks(){
    handler.removeCallbacksAndMessages(null);
  }
}
