/*
 * Logs a debug message with a fixed prefix. It then gathers the DataStore's test record for each
 * enrolled id and hands the ids and records to the event store's recordEnrollments.
 */
package com.apptimize;

import java.util.LinkedList;
import java.util.List;

class LogAndCollectTask extends Task {

  final String debugMessage;
  final DataStore owner;

  LogAndCollectTask(DataStore owner, String debugMessage) {
    this.owner = owner;
    this.debugMessage = debugMessage;
  }

  @Override
  public void run() {
    final int x = Flags.debugFlag;
    ApptimizeLogger.debug(DataStore.TAG, logPrefix + this.debugMessage);

    final List tests = new LinkedList<>();
    // Adds one record per enrolled id, in iteration order; when Flags.debugFlag is nonzero the
    // loop stops after the first.
    for (final Long testId : owner.getEnrolledIds()) {
      tests.add(owner.getTestRecord(testId));

      if (x != 0) { break; }
    }
    // getEnrolledIds is called again here rather than reused from the loop.
    owner.eventStore.recordEnrollments(owner.getEnrolledIds(), tests);
  }

  /**
   * Prefix placed in front of every debug message from this task, set once by the static block.
   */
  final private static String logPrefix;
  static {
    // Decode the prefix by XOR with a repeating five-value key
    char[] data = "".toCharArray();
    for (int i = 0; i < data.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 89; break;
        case 1: key = 2; break;
        case 2: key = 51; break;
        case 3: key = 78; break;
        default: key = 89; break;
      }
      data[i] = (char) (data[i] ^ key);
    }
    logPrefix = new String(data).intern();
  }
}
