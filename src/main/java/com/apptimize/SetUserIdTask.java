/*
 * Sets the user id through EntryHandler when the parent config's status is ready. Otherwise it
 * queues the id in the parent's pending calls under a fixed event name.
 */
package com.apptimize;

class SetUserIdTask extends Task {

  final EntryHandler owner;
  final String userId;

  SetUserIdTask(EntryHandler owner, String userId) {
    this.owner = owner;
    this.userId = userId;
  }

  @Override
  public void run() {
    if (owner.parent.config.getStatus().isReady()) {
      // ensureReady runs before setUserIdInternal, so the handler is prepared first.
      EntryHandler.ensureReady(owner);
      EntryHandler.setUserIdInternal(owner, userId);
      if (Flags.debugFlag == 0) {
        return;
      }
    }
    // Reached when the config is not ready, and also after the ready path when Flags.debugFlag is
    // nonzero.
    owner.parent.pendingCalls.enqueue(userEventName, userId);
  }

  /**
   * Name under which deferred user-id calls are queued, set once at class load.
   */
  final private static String userEventName;
  static {
    // Decode the name by XOR with a repeating five-value key
    char[] data = "".toCharArray();
    for (int i = 0; i < data.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 67; break;
        case 1: key = 30; break;
        case 2: key = 7; break;
        case 3: key = 39; break;
        default: key = 44; break;
      }
      data[i] = (char) (data[i] ^ key);
    }
    userEventName = new String(data).intern();
  }
}
