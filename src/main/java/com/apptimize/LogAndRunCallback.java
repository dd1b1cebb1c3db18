/*
 * Logs a fixed debug message under the SyncManager tag, then runs the completion callback, so the
 * log line always comes before the callback.
 */
package com.apptimize;

class LogAndRunCallback extends Task {

  final SyncManager owner;
  final Task completionCallback;

  LogAndRunCallback(SyncManager owner, Task completionCallback) {
    this.owner = owner;
    this.completionCallback = completionCallback;
  }

  @Override
  public void run() {
    ApptimizeLogger.debug(SyncManager.logTag, message);
    // Called with no null check, so a callback is required.
    completionCallback.run();
  }

  /**
   * Message text built once at class load by the static block.
   */
  final private static String message;
  static {
    // Decode the message by XOR with a repeating five-value key
    char[] data = "".toCharArray();
    for (int i = 0; i < data.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 122; break;
        case 1: key = 5; break;
        case 2: key = 2; break;
        case 3: key = 41; break;
        default: key = 63; break;
      }
      data[i] = (char) (data[i] ^ key);
    }
    message = new String(data).intern();
  }
}
