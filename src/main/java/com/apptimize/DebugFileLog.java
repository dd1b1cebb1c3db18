/*
 * Appends debug entries as pretty-printed JSON to a file in the app's files directory, one line
 * per piece of JSON, each line tagged with the session id and a running sequence number. Every log
 * method passes two gates first: the DebugConfig.loggingEnabled switch, and the runtime flag that
 * enable sets and close clears. The log methods build a JSONObject, often holding the caller's
 * stack trace, and hand it to writeEntry. writeEntry writes nothing until init has stored a
 * context, and it opens the file on the first entry. The marker strings come from the keys table
 * that the static block fills.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugFileLog {
    /**
     * Runtime gate, cleared again by close; a later enable lets writing resume and reopens the
     * file on the next entry.
     */
    private static boolean enabled = false;

    public static void init(HostContext hostContext, Context context) {
        // With the switch off, context stays null, and writeEntry then returns before touching the
        // file, so init has no effect.
        if (DebugConfig.loggingEnabled) {
            DebugFileLog.hostContext = hostContext;
            DebugFileLog.context = context;
        }
    }

    public static void enable() {
        enabled = true;
    }

    /**
     * Logs its closing marker while enabled is still true, so the marker reaches the file before
     * the writer closes. Writer is set to null even if close throws, so the next entry opens a
     * fresh writer.
     */
    public synchronized static void close() {
        logMessage(keys[5]);
        enabled = false;
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {

            } finally {
                writer = null;
            }
        }
    }

    public static void logField(String name, Object data) {
        if (!DebugConfig.loggingEnabled) {
            return;
        }
        if (!enabled) {
            return;
        }
        // Null data is logged as a fixed placeholder string. Values containing either marker are
        // dropped silently and take no sequence number.
        String str = data == null ? keys[21] : data.toString();
        if (str.contains(keys[20]) || str.contains(keys[22])) {
            return;
        }
        try {
            writeEntry("", new JSONObject().put(name, str));
        } catch (JSONException e) {
            // If building the object fails, an empty object is written instead, so the call still
            // leaves an entry in the file.
            writeEntry("", new JSONObject());
        }
    }

    public static void logData(String message, Object data) {
        if (!DebugConfig.loggingEnabled) {
            return;
        }
        if (!enabled) {
            return;
        }
        // Like logField, but the entry also carries the calling thread's stack trace, and only one
        // marker causes the value to be dropped.
        String str = data == null ? keys[7] : data.toString();
        if (str.contains(keys[8])) {
            return;
        }
        try {
            writeEntry(
                    "", new JSONObject().put(message, str).put(keys[6], Arrays.toString(Thread.currentThread().getStackTrace())));
        } catch (JSONException e) {
            writeEntry("", new JSONObject());
        }
    }

    public static void logMessage(String message) {
        if (!DebugConfig.loggingEnabled) {
            return;
        }
        if (!enabled) {
            return;
        }
        try {
            writeEntry(
                    "", new JSONObject().put(keys[4], message).put(keys[3], Arrays.toString(Thread.currentThread().getStackTrace())));
        } catch (JSONException e) {
            writeEntry("", new JSONObject());
        }
    }

    public static void logList(String message, List<ActiveTest> tests) {
        // Read before the gates. When true, the loop stops after the first test, so the array
        // holds at most one element; an empty list gives an empty array.
        boolean first = ApptimizeLogger.enabled;
        if (!DebugConfig.loggingEnabled) {
            return;
        }
        if (!enabled) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray();
            for (ActiveTest test : tests) {
                jsonArray.put(test.toJson());
                if (first) {
                    break;
                }
            }
            writeEntry(
                    "",
                    new JSONObject()
                            .put(keys[2], message)
                            .put(keys[1], Arrays.toString(Thread.currentThread().getStackTrace()))
                            .put(keys[0], jsonArray));
        } catch (JSONException e) {
            writeEntry("", new JSONObject());
        }
    }

    /**
     * Opened lazily by writeEntry and set back to null by close. Both are synchronized on the
     * class, so close cannot run in the middle of a write.
     */
    private static OutputStreamWriter writer = null;
    private static final String TAG = DebugFileLog.class.getSimpleName();

    /**
     * Splits the JSON, indented by 4, into pieces. Each piece becomes its own line: prefix,
     * sessionId, sequence and a separator, joined with nothing between sessionId and sequence. For
     * example, sessionId 7 with sequence 3 and 4 gives lines starting "73" and "74". The sequence
     * advances once per line, not once per entry.
     */
    public synchronized static void writeEntry(String prefix, JSONObject jsonObject) {
        if (!DebugConfig.loggingEnabled) {
            return;
        }
        if (!enabled) {
            return;
        }
        if (context == null) {
            return;
        }
        // The file opens in append mode, so earlier sessions' lines stay. If opening fails, the
        // failure is logged and writer stays null, so this entry is dropped and the next call
        // tries again.
        if (writer == null) {
            try {
                ApptimizeLogger.infoQuiet(TAG, keys[16] + context.getFilesDir().getAbsolutePath());
                File file = new File(context.getFilesDir().getAbsolutePath(), keys[12]);
                writer = new OutputStreamWriter(new FileOutputStream(file, true), keys[18]);
                System.out.println(keys[19] + writer + keys[10] + file);
                // sessionId is read before the marker is logged, so the marker already carries the
                // new id. logMessage re-enters this method on the same thread (the lock is
                // reentrant) and finds writer set, so the marker lines come before the current
                // entry.
                sessionId = hostContext.getSession().getId();
                logMessage(keys[13] + sessionId);
            } catch (Exception e) {
                ApptimizeLogger.infoQuietThrowable(TAG, keys[17], e);
            }
        }
        if (writer != null) {
            try {
                String[] entries = jsonObject.toString(4).split(keys[9]);
                for (int i = 0; i < entries.length; i++) {
                    String entry = prefix + sessionId + "" + (sequence++) + keys[15] + entries[i];
                    if (writer != null) {
                        try {
                            // A failed line is ignored; the remaining lines are still attempted,
                            // and the sequence has already advanced.
                            writer.write(entry + "\n");
                        } catch (Exception e) {

                        }
                    }
                }
                try {
                    // Flushed once per entry, so each entry reaches the file without waiting for
                    // close.
                    writer.flush();
                } catch (Exception e) {

                }
            } catch (JSONException e) {
                // Only a failure to format the JSON lands here; the prefix and the object are
                // logged instead of written.
                ApptimizeLogger.infoQuietThrowable(TAG, keys[14] + prefix + keys[11] + jsonObject, e);
            }
        }
    }

    private static HostContext hostContext = null;
    private static Context context = null;
    /**
     * Never reset, not even by close, so numbering continues across reopenings within a process.
     */
    private static int sequence = 0;
    private static int sessionId = 0;
    private static final String[] keys;

    // Each string is XOR-decoded with a repeating five-value mask
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        keys = new String[encoded.length];
        // The mask depends only on a character's position modulo 5. For example, position 7 gives
        // 7 % 5 = 2 and takes the third value. XOR keeps each string's length, and intern returns
        // the pooled copy.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 67;
                        break;
                    case 1:
                        mask = 14;
                        break;
                    case 2:
                        mask = 119;
                        break;
                    case 3:
                        mask = 103;
                        break;
                    default:
                        mask = 24;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            keys[n] = new String(chars).intern();
        }
    }
}
