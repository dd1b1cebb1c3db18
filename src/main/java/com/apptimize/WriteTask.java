/*
 * Task that writes one frame to the transport's socket and flushes it while holding the
 * transport's lock. It does nothing when no socket is set.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class WriteTask extends Task {
    final WebSocketTransport transport;
    final byte[] frame;

    WriteTask(WebSocketTransport transport, byte[] frame) {
        this.transport = transport;
        this.frame = frame;
    }

    @Override
    public void run() {
        // An IOException or a RuntimeException is passed to the callback's onError instead of
        // leaving run.
        try {
            synchronized (transport.lock) {
                if (transport.socket == null) return;

                final OutputStream s = transport.socket.getOutputStream();
                s.write(frame);
                s.flush();
            }
        } catch (IOException ex) {
            transport.callback.onError(ex);
        } catch (RuntimeException ex) {
            transport.callback.onError(ex);
        }
    }

}
