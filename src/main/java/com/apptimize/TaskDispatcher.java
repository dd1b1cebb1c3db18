package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/**
 * TaskDispatcher executes tasks and has the following features:
 * <ul>
 * <li><b>Reentrance:</b> A thread that already owns the dispatcher runs nested tasks at once, which protects against the <i>AB -&gt; B -&gt; A</i> deadlock </li>
 * <li><b>Automatic Main Looper Handling:</b> Tasks for the main thread are posted to the main looper. While the looper thread waits, it runs pending main thread tasks itself.</li>
 * <li><b>Transactionality:</b> Once a series of tasks starts to complete, it won't be interrupted by queued tasks until ownership is released.</li>
 * </ul>
 */
public class TaskDispatcher {
  // Set dispatch mode to DispatchMode.SYNC for synchronous dispatch
  public static DispatchMode dispatchMode = DispatchMode.SYNC;
  private static final String[] strings;

  static {
    String[] x = new String[4];
    x[0] = decode("");
    x[1] = decode("");
    x[2] = decode("");
    x[3] = decode("");
    strings = x;
  }

  // Removes the XOR mask from an encoded string
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int n = 0; n < chars.length; n++) {
      int key;
      switch (n % 5) {
        case 0:
          key = 26;
          break;
        case 1:
          key = 14;
          break;
        case 2:
          key = 78;
          break;
        case 3:
          key = 28;
          break;
        default:
          key = 112;
          break;
      }
      chars[n] = (char) (chars[n] ^ key);
    }
    return new String(chars).intern();
  }

  public static void setDispatchMode(boolean useSyncDispatch) {
    dispatchMode = useSyncDispatch
        ? DispatchMode.SYNC
        : DispatchMode.ASYNC;
  }

  /**
   * Execute a task inline, or on the main thread when the dispatch mode is MAIN_THREAD.
   * @param task the task that needs to be executed
   */
  public static void dispatch(Task task) {
    if (dispatchMode != DispatchMode.MAIN_THREAD) {
      runInline(task);
      if (Apptimize.controlFlag == 0) {
        return;
      }
    }
    executeOnMain(task);
  }

  /**
   * @return The id of the thread that processes queued tasks.
   */
  public static long currentTurnId() {
    return getInstance().getTurnId();
  }

  /**
   * Queue the task for the processing thread without waiting for it to be run.
   *
   * @param r The work to be run.
   */
  public static void post(Task r) {
    getInstance().enqueueWait(r, 0);
  }

  /**
   * Queue the task for the processing thread. On the looper thread, wait for it to be run.
   *
   * @param r The work to be run.
   * @param timeout Budget that each synchronous task processed while waiting uses up
   */
  public static void submitWait(Task r, int timeout) {
    getInstance().enqueueWait(r, timeout);
  }

  /**
   * Execute a task in the capacity of the current thread, respecting transactionality.
   * @param task the task that needs to be executed against the current thread.
   */
  public static void runInline(Task task) {
    getInstance().runTask(task);
  }

  /**
   * Execute a task on the main thread and wait until it has been run.
   * @param task the task that should run on the main thread
   */
  public static void executeOnMain(Task task) {
    getInstance().dispatchToHandler(task);
  }

  /**
   * Queue a task to be run on the main thread once the current owner releases the dispatcher.
   * @param task the task that needs to be executed against the main thread.
   */
  public static void deferTask(Task task) {
    getInstance().addDeferredTask(task);
  }

  private static TaskDispatcher getInstance() {
    synchronized (lock) {
      if (instance == null) {
        instance = new TaskDispatcher();
        instance.startHandlerThread();
      }
    }
    return instance;
  }

  private static final String logTag = TaskDispatcher.class.getSimpleName();

  private static final Object lock = new Object();
  private static TaskDispatcher instance = null;

  private Long ownerId = null;
  private int nestingDepth = 0;
  private Looper looper;
  private HandlerThread handlerThread;
  Long turnId = null;
  boolean running = false;

  private long looperThreadId;
  private final Queue<SyncTask> syncTasks = new ConcurrentLinkedQueue<SyncTask>();
  private final Queue<Task> deferredTasks = new ConcurrentLinkedQueue<Task>();
  private final Queue<QueuedTask> queuedTasks = new ConcurrentLinkedQueue<QueuedTask>();
  private Task drainRunnable = new SyncTaskDrainer(this);

  private TaskDispatcher() {
    looper = Looper.getMainLooper();

    if (looper == null) {
      handlerThread = new HandlerThread(strings[3]);
      handlerThread.start();

      looper = handlerThread.getLooper();
    }

    looperThreadId = looper.getThread().getId();
  }

  private long getTurnId() {
    return this.turnId;
  }

  private void startHandlerThread() {
    // create a latch to be used for the thread to notify creator that it's ready
    final CountDownLatch ready = new CountDownLatch(1);

    // launch the processing thread
    Thread t = new Thread(new QueueProcessor(this, ready));
    t.setName(logTag);
    t.setPriority(9);
    t.start();

    try {
      // block until ready latch is opened
      ready.await();
    } catch (InterruptedException ie) {
      ApptimizeLogger.errorFixedTag(logTag, strings[1] + ie);
    }
  }

  final void processQueue() {
    while (running) {
      try {

        QueuedTask queued = null; // holds the next task to be run, if any

        // atomically determine if the next task can be run or not
        synchronized (lock) {
          if (!queuedTasks.isEmpty() && (ownerId == null || ownerId.longValue() == turnId.longValue())) {
            // safe to take ownership
            ownerId = turnId;
            nestingDepth = 1;
            queued = queuedTasks.poll();
          } else if (queuedTasks.isEmpty() && ownerId != null && ownerId.longValue() == turnId.longValue()) {
            // We own the dispatcher and nothing is left to run, so release ownership.
            ownerId = null;
            nestingDepth = 0;
            lock.notifyAll();
            if (Apptimize.controlFlag != 0) {
              lock.wait();
            }
          } else {
            lock.wait();
          }
        }
        try {

          if (queued != null) {
            try {
              ThreadDispatcher.runTagged(logTag, queued.runnable);
            } finally {
              queued.done = true;
            }
            drainDeferred();
          }

        } catch (Exception e) {
          throw e;
        }
      } catch (Exception e) {
        ApptimizeLogger.errorFixedTagThrowable(logTag, strings[0], e);
        if (Apptimize.controlFlag != 0) {
          break;
        }
      }
    }
  }

  /**
   * Enqueue the runnable. On the looper thread, then wait until it has been run or the budget
   * is used up, while allowing processing of synchronous tasks.
   *
   * @param r The work to be run.
   * @param timeout Budget that each synchronous task processed while waiting uses up
   */
  private void enqueueWait(Task r, int timeout) {
    int waitLeft = timeout;
    int flag = Apptimize.controlFlag;
    QueuedTask queued = new QueuedTask(this, r);

    synchronized (lock) {
      queuedTasks.add(queued);
      lock.notifyAll();
    }

    if (timeout > 0) {
      // only the looper thread waits, running synchronous tasks meanwhile
      long threadId = Thread.currentThread().getId();
      if (looperThreadId != threadId) {
        return;
      }

      while (waitLeft > 0 && !queued.done) {
        // process pending tasks
        synchronized (lock) {
          if (!queued.done) {
            if (syncTasks.isEmpty()) {
              try {
                lock.wait();
              } catch (InterruptedException ex) {
              }
            }
          }
        }
        waitLeft -= drainSyncTasks();
        if (flag != 0) {
          break;
        }
      }
    }
  }



  private void runTask(Task r) {
    Task task = r;
    int flag = Apptimize.controlFlag;
    long threadId = Thread.currentThread().getId();
    boolean reenter = false;
    while (true) {

      if (task == null) {
        break;
      }

      try {

        synchronized (lock) {
          if (threadId == turnId
              || (ownerId == null && queuedTasks.isEmpty())
              || (ownerId != null && ownerId == threadId)) {
            // safe to process the task
            ownerId = threadId;
            reenter = true;
            nestingDepth++;
          }
        }
        if (looperThreadId == threadId) {
          // called by the looper thread, so process sync tasks
          drainSyncTasks();
        }

        if (reenter) {

          try {
            // Report the start of the reentrant task
            if (TaskObservers.taskTracker != null) {
              TaskObservers.taskTracker.enterTask(task);
            }
            task.run();

            task = null;
          } finally {
            if (TaskObservers.taskTracker != null) {
              // Report the end of the reentrant task
              TaskObservers.taskTracker.exitTask();
            }
          }
        } else {
          synchronized (lock) {
            if (ownerId != null && ownerId != threadId
                && !(looperThreadId == threadId && !syncTasks.isEmpty())) {
              // someone else is processing
              try {
                lock.wait();
              } catch (InterruptedException ex) {
              }
            }

          }
        }
      } finally {
        if (reenter) {
          boolean ownershipReleased = false;
          try {
            synchronized (lock) {
              nestingDepth--;
              if (nestingDepth == 0) {
                ownershipReleased = true;
              }
            }

            if (ownershipReleased) {
              drainDeferred();
            }
          } finally {
            if (ownershipReleased) {
              synchronized (lock) {
                ownerId = null;
                lock.notifyAll();
              }
            }
          }
        }
      }
      if (flag != 0) {
        break;
      }
    }
  }

  final int drainSyncTasks() {
    int count = 0;
    while (true) {
      SyncTask task = null;
      synchronized (lock) {

        if (!syncTasks.isEmpty()) {
          task = syncTasks.poll();
        }
      }

      if (task != null) {
        count++;
        try {
          ThreadDispatcher.runTagged(logTag, task.runnable);
        } finally {
          synchronized (task) {
            task.done = true;
            task.notify();
          }
        }
      }
      if (task != null) {
        continue;
      }

      break;
    }
    return count;
  }

  private void drainDeferred() {
    Task task;
    do {
      synchronized (lock) {
        task = deferredTasks.poll();
      }
      if (task != null) {
        dispatchToHandler(task);
      }
    } while (task != null);
  }

  private void dispatchToHandler(Task r) {
    if (DeviceUtils.isOnMainThread()) {
      try {
        if (TaskObservers.taskTracker != null) {
          TaskObservers.taskTracker.enterMainThreadTask(r);
        }
        r.run();
      } finally {
        if (TaskObservers.taskTracker != null) {
          TaskObservers.taskTracker.exitTask();
        }
      }
      return;
    }

    // create new task
    final SyncTask task = new SyncTask(r);
    synchronized (lock) {
      syncTasks.add(task);
      lock.notifyAll();
    }

    // hand the drain runnable to the looper
    new Handler(looper).post(drainRunnable);

    // block until runnable is run
    synchronized (task) {
      if (!task.done) {
        try {
          task.wait();
        } catch (InterruptedException e) {
          ApptimizeLogger.errorQuietThrowable(logTag, strings[2], e);
        }
      }
    }
  }

  private void addDeferredTask(Task r) {
    synchronized (lock) {
      deferredTasks.add(r);
      lock.notifyAll();
    }
  }


}
