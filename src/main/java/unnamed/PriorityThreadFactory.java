/*
 * A ThreadFactory whose threads set their own Android priority before running the task. It keeps
 * only the most recently created thread, so interruptThread reaches that one thread alone.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public class PriorityThreadFactory implements ThreadFactory {
  private final int priority;
  private Thread thread;

  public PriorityThreadFactory(int priority) {
    this.priority = priority;
  }

  @Override
  public Thread newThread(final Runnable runnable) {
    Runnable wrapperRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          // setThreadPriority(int) changes the calling thread, so it must run inside the new
          // thread. A failure is printed and the task still runs.
          android.os.Process.setThreadPriority(priority);
        } catch (Throwable t) {
          t.printStackTrace();
        }
        runnable.run();
      }
    };

    thread = new Thread(wrapperRunnable);
    return thread;
  }

  public void interruptThread(){
    try{
      if(thread!=null){
        thread.interrupt();
        thread = null;
      }
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }
}
