/*
 * Wraps this task in a SerialRunnable and hands it to ThreadDispatcher.dispatchNamed with the
 * TaskQueue log tag and a fixed queue name.
 */
package com.apptimize;

class ScheduleRunnableTask extends Task {

  final TaskQueue owner;
  final Task runnable;

  ScheduleRunnableTask(TaskQueue owner, Task runnable) {
    this.owner = owner;
    this.runnable = runnable;
  }

  @Override
  public void run() {
    // The wrapper gets this task rather than the runnable field directly.
    ThreadDispatcher.dispatchNamed(TaskQueue.LOG_TAG, new SerialRunnable(this),
        queueName);
  }

  /**
   * Name passed to dispatchNamed for every scheduled task, built once at class load.
   */
  final private static String queueName;
  static {
    // Decode the name by XOR with a repeating five-value key
    char[] data = "".toCharArray();
    for (int i = 0; i < data.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 109; break;
        case 1: key = 64; break;
        case 2: key = 44; break;
        case 3: key = 123; break;
        default: key = 41; break;
      }
      data[i] = (char) (data[i] ^ key);
    }
    queueName = new String(data).intern();
  }
}
