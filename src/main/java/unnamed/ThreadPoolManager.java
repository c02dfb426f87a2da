/*
 * Lazily creates one process-wide holder of two fixed-size background pools and a main-thread
 * executor. Both pools share one PriorityThreadFactory at background priority. shutdown releases
 * all of them and clears the singleton, so the next getInstance builds a fresh set.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
  public static final String TAG = ThreadPoolManager.class.getSimpleName();
  public final static int CORE_COUNT = Runtime.getRuntime().availableProcessors();
  /**
   * volatile lets double-checked locking publish a fully constructed instance to other threads.
   */
  private static volatile ThreadPoolManager instance;
  private ThreadPoolExecutor primaryPool;
  private ThreadPoolExecutor secondaryPool;
  private MainThreadExecutor mainExecutor;
  private PriorityThreadFactory threadFactory;

  public static ThreadPoolManager getInstance() {
    if (instance == null) {
      synchronized (ThreadPoolManager.class) {
        if (instance == null) {
          instance = new ThreadPoolManager();
        }
      }
    }
    return instance;
  }

  private ThreadPoolManager() {
    Logger.debug(TAG, "===================>number core="+CORE_COUNT);
    threadFactory = new PriorityThreadFactory(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    // Core size equals max size, 2 × cores; with 4 cores that is 8 threads. The
    // LinkedBlockingQueue is unbounded, so extra tasks wait in the queue instead of adding
    // threads.
    primaryPool = new ThreadPoolExecutor(CORE_COUNT * 2, CORE_COUNT * 2, 60,
        TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);

    // This pool shares the factory with primaryPool, so interruptThread reaches only the last
    // thread created by either pool.
    secondaryPool =
        new ThreadPoolExecutor(CORE_COUNT * 2, CORE_COUNT * 2, 60,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);

    mainExecutor = new MainThreadExecutor();
  }

  public ThreadPoolExecutor getPrimaryPool() {
    return primaryPool;
  }

  public ThreadPoolExecutor getSecondaryPool() {
    return secondaryPool;
  }

  public Executor getMainExecutor() {
    return mainExecutor;
  }

  /**
   * Interrupts only the thread the factory created last and drops pending main-thread posts.
   * Both pools finish the tasks already queued, then their threads end.
   */
  public void shutdown(){
    try {
      if(threadFactory!=null){
        threadFactory.interruptThread();
        threadFactory = null;
      }
      if(mainExecutor!=null){
        mainExecutor.removeCallbacks();
        mainExecutor = null;
      }
      if(secondaryPool!=null){
        secondaryPool.shutdown();
        secondaryPool = null;
      }
      if(primaryPool!=null){
        primaryPool.shutdown();
        primaryPool = null;
      }
    }catch (Exception ex){
      ex.printStackTrace();
    }
    // Getters on a reference kept from before shutdown now return null, while a new getInstance
    // call builds a new manager.
    instance = null;
  }

}
