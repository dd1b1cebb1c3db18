/*
 * Turns outgoing payloads into masked, single-frame binary messages and runs the read loop that
 * parses incoming frames after the handshake. Data frames are delivered whole; fragmented ones are
 * gathered in a buffer until the final continuation. Pings are answered with pongs and a close
 * frame is echoed before the transport disconnects. The loop ends normally on a close frame or end
 * of stream, both of which report onDisconnected. ProtocolException and other I/O errors propagate
 * to the caller.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * RFC 6455 client framing for {@link WebSocketTransport}: frames sent are masked, frames read are
 * reassembled from fragments and handed to the transport's callback.
 */
class FrameCodec {
    /**
     * Values of the low four bits of a frame's first byte.
     */
    private static final int OP_CONTINUATION = 0x0;
    private static final int OP_TEXT = 0x1;
    private static final int OP_BINARY = 0x2;
    private static final int OP_CLOSE = 0x8;
    private static final int OP_PING = 0x9;
    private static final int OP_PONG = 0xA;

    private final WebSocketTransport transport;
    /**
     * Supplies a new four-byte mask for every frame sent.
     */
    private final SecureRandom random = new SecureRandom();

    FrameCodec(WebSocketTransport transport) {
        this.transport = transport;
    }

    // A binary frame holding the whole message.
    byte[] encode(byte[] data) {
        return frame(OP_BINARY, data);
    }

    /**
     * For a 300-byte payload: 0x80|opcode, then 0xFE (mask bit plus 126), then 0x01 0x2C for the
     * length, four mask bytes, and 300 masked bytes, 308 in all.
     */
    private byte[] frame(int opcode, byte[] payload) {
        int length = payload.length;
        // Capacity covers the largest header: 2 bytes plus an 8-byte length plus a 4-byte mask is
        // 14.
        ByteArrayOutputStream out = new ByteArrayOutputStream(length + 14);
        // The FIN bit is always set, so every sent frame is a whole message and nothing is
        // fragmented.
        out.write(0x80 | opcode);
        if (length < 126) {
            // The high bit marks the payload as masked, which every frame from this side is.
            out.write(0x80 | length);
        } else if (length <= 0xFFFF) {
            out.write(0x80 | 126);
            out.write(length >>> 8);
            out.write(length & 0xFF);
        } else {
            out.write(0x80 | 127);
            // Eight bytes, most significant first; length is an int, so the top four are always
            // zero.
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) (((long) length >>> shift) & 0xFF));
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        out.write(mask, 0, mask.length);
        for (int i = 0; i < length; i++) {
            // i & 3 cycles through the four mask bytes: byte 5 uses mask[1].
            out.write(payload[i] ^ mask[i & 3]);
        }
        return out.toByteArray();
    }

    // Reads frames after a successful handshake until the server closes the link or the stream ends.
    void onHandshake(BufferedLineInput input) throws IOException {
        ConnectionListener callback = transport.getCallback();
        ByteArrayOutputStream fragments = null;
        int fragmentOpcode = 0;
        try {
            while (true) {
                // Blocks until the next frame arrives; the loop has no other exit than close, end
                // of stream or an exception.
                int head = input.readUnsignedByte();
                boolean fin = (head & 0x80) != 0;
                int opcode = head & 0x0F;
                int second = input.readUnsignedByte();
                // Seven-bit length; 126 and 127 signal a 16-bit or 64-bit extended length instead.
                long length = second & 0x7F;
                if (length == 126) {
                    length = input.readUnsignedShort();
                } else if (length == 127) {
                    length = input.readLong();
                }
                // A 64-bit length with the top bit set reads as negative and, like anything above
                // Integer.MAX_VALUE, cannot fit an array, so both end the loop with
                // ProtocolException.
                if (length < 0 || length > Integer.MAX_VALUE) {
                    throw new ProtocolException();
                }
                // Server frames are normally unmasked, but a masked one is unmasked too.
                byte[] mask = (second & 0x80) != 0 ? input.readFully(4) : null;
                byte[] payload = input.readFully((int) length);
                if (mask != null) {
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i & 3];
                    }
                }
                switch (opcode) {
                    case OP_TEXT:
                    case OP_BINARY:
                        // A new data frame while fragments are still pending breaks the sequence.
                        if (fragments != null) {
                            throw new ProtocolException();
                        }
                        if (fin) {
                            deliver(callback, opcode, payload);
                        } else {
                            // Only the first fragment's opcode counts; continuations carry opcode
                            // 0, so fragmentOpcode decides text or binary on delivery.
                            fragments = new ByteArrayOutputStream();
                            fragments.write(payload);
                            fragmentOpcode = opcode;
                        }
                        break;
                    case OP_CONTINUATION:
                        // A continuation with nothing to continue is rejected.
                        if (fragments == null) {
                            throw new ProtocolException();
                        }
                        fragments.write(payload);
                        if (fin) {
                            deliver(callback, fragmentOpcode, fragments.toByteArray());
                            // Reset so the next data frame may start a new message.
                            fragments = null;
                        }
                        break;
                    // Control frames may arrive between fragments; they never touch the fragment
                    // buffer.
                    case OP_PING:
                        // A pong carries the ping's payload back unchanged.
                        transport.enqueueWrite(frame(OP_PONG, payload));
                        break;
                    case OP_PONG:
                        break;
                    case OP_CLOSE:
                        // Echo the status code, then close the socket.
                        transport.enqueueWrite(frame(OP_CLOSE, Arrays.copyOf(payload, Math.min(payload.length, 2))));
                        transport.disconnect();
                        callback.onDisconnected();
                        return;
                    default:
                        throw new ProtocolException();
                }
            }
        } catch (EOFException e) {
            transport.disconnect();
            callback.onDisconnected();
        }
    }

    private static void deliver(ConnectionListener callback, int opcode, byte[] payload) {
        // Only text frames are decoded as UTF-8; binary and reassembled binary messages go out as
        // bytes.
        if (opcode == OP_TEXT) {
            callback.onTextMessage(new String(payload, StandardCharsets.UTF_8));
        } else {
            callback.onBinaryMessage(payload);
        }
    }
}
