/*
 * Closes the WebSocketTransport's socket and clears the reference. If close throws an IOException
 * or a RuntimeException, the error is logged quietly with one of two fixed messages and passed to
 * the transport callback's onError. In that case the socket reference stays set.
 */
package com.apptimize;

import java.io.IOException;

class CloseStreamTask extends Task {

  final WebSocketTransport owner;

  CloseStreamTask(WebSocketTransport owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // With no socket there is nothing to close, so repeated runs do nothing.
    if (owner.socket == null) {
      return;
    }
    try {
      owner.socket.close();
      // Cleared only after close returns normally, so a close that throws leaves the old socket
      // referenced.
      owner.socket = null;
    } catch (IOException e) {
      ApptimizeLogger.debugQuietThrowable(WebSocketTransport.TAG, closeErrorMessages[0], e);
      owner.callback.onError(e);
    } catch (RuntimeException e) {
      ApptimizeLogger.debugQuietThrowable(WebSocketTransport.TAG, closeErrorMessages[1], e);
      owner.callback.onError(e);
    }
  }

  /**
   * Index 0 is the message logged for IOException and index 1 the one for RuntimeException.
   */
  final private static String[] closeErrorMessages;
  static {
    // Decode both messages by XOR with a repeating five-value key
    final String[] masked = { "", "" };
    String[] maskedarr = new String[masked.length];
    for (int maskedindex = 0; maskedindex < masked.length; maskedindex++) {
      char[] maskedchar = masked[maskedindex].toCharArray();
      for (int i = 0; i < maskedchar.length; i++) {
        int key;
        switch (i % 5) {
          case 0: key = 58; break;
          case 1: key = 63; break;
          case 2: key = 111; break;
          case 3: key = 49; break;
          default: key = 40; break;
        }
        maskedchar[i] = (char) (maskedchar[i] ^ key);
      }
      maskedarr[maskedindex] = new String(maskedchar).intern();
    }
    closeErrorMessages = maskedarr;
  }
}
