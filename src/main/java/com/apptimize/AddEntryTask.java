/*
 * Adds an entry through EntryHandler when the parent config's status is ready. Otherwise it queues
 * the call in the parent's pending calls, with a fixed event name, the builder and the send mode.
 */
package com.apptimize;

class AddEntryTask extends Task {

  final EntryHandler owner;
  final RequestBuilder entryBuilder;
  final SendMode sendMode;

  AddEntryTask(EntryHandler owner, RequestBuilder entryBuilder, SendMode sendMode) {
    this.owner = owner;
    this.entryBuilder = entryBuilder;
    this.sendMode = sendMode;
  }

  @Override
  public void run() {
    if (owner.parent.config.getStatus().isReady()) {
      // ensureReady runs before addEntryInternal, so the handler is prepared before the entry goes
      // in.
      EntryHandler.ensureReady(owner);
      EntryHandler.addEntryInternal(owner, entryBuilder, sendMode);
      if (Flags.debugFlag == 0) {
        return;
      }
    }
    // Reached when the config is not ready, and also after the ready path when Flags.debugFlag is
    // nonzero.
    owner.parent.pendingCalls.enqueue(eventName, entryBuilder, sendMode);
  }

  /**
   * Name under which deferred entries are queued, set once by the static block when the class
   * loads.
   */
  final private static String eventName;
  static {
    // Decode the name by XOR with a repeating five-value key
    char[] data = "".toCharArray();
    for (int i = 0; i < data.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 12; break;
        case 1: key = 117; break;
        case 2: key = 44; break;
        case 3: key = 123; break;
        default: key = 126; break;
      }
      data[i] = (char) (data[i] ^ key);
    }
    eventName = new String(data).intern();
  }
}
