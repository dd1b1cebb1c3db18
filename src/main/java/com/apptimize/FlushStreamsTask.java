/*
 * Flushes DebugTrace's primary and secondary writers, each under a lock on that writer object,
 * then clears the owner's flushing flag. A failure on one writer is logged with its own fixed
 * message. It does not stop the other writer from being flushed or the flag from being cleared.
 */
package com.apptimize;

class FlushStreamsTask extends Task {

  final DebugTrace owner;

  FlushStreamsTask(DebugTrace owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    if (owner.primaryWriter != null) {
      // Locking on the writer itself serializes this flush with any other code that synchronizes
      // on the same writer.
      synchronized (owner.primaryWriter) {
        try {
          owner.primaryWriter.flush();
        } catch (Exception e) {
          // Failures on the primary writer use the second message, and failures on the secondary
          // writer use the first.
          ApptimizeLogger.errorFixedTagThrowable(DebugTrace.tag, flushErrorTags[1], e);
        }
      }
    }
    if (owner.secondaryWriter != null) {
      synchronized (owner.secondaryWriter) {
        try {
          owner.secondaryWriter.flush();
        } catch (Exception e) {
          ApptimizeLogger.errorFixedTagThrowable(DebugTrace.tag, flushErrorTags[0], e);
        }
      }
    }
    // Cleared last, after both flush attempts, even when one of them threw.
    owner.flushing = false;
  }

  /**
   * The two fixed messages for writer flush failures, built once at class load.
   */
  final private static String[] flushErrorTags;
  static {
    // Decode both messages by XOR with a repeating five-value key
    final String[] masked = { "", "" };
    String[] maskedarr = new String[masked.length];
    for (int maskedindex = 0; maskedindex < masked.length; maskedindex++) {
      char[] maskedchar = masked[maskedindex].toCharArray();
      for (int i = 0; i < maskedchar.length; i++) {
        int key;
        switch (i % 5) {
          case 0: key = 90; break;
          case 1: key = 103; break;
          case 2: key = 75; break;
          case 3: key = 101; break;
          default: key = 79; break;
        }
        maskedchar[i] = (char) (maskedchar[i] ^ key);
      }
      maskedarr[maskedindex] = new String(maskedchar).intern();
    }
    flushErrorTags = maskedarr;
  }
}
