/*
 * Task that reads a marker file from app storage, publishes its text and the file's modification
 * time into a shared AtomicReference, and then deletes the file. When reset is set, it then
 * creates the file again, empty, whether or not it existed before. Disk access runs under a
 * temporarily relaxed StrictMode thread policy, and the finally block restores the old policy even
 * if reading fails.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

final class FileFlagLoader extends Task {
    final Context ctx;
    final String filename;
    final AtomicReference fileFlagInfo;
    final boolean reset;

    FileFlagLoader(Context ctx, String filename, AtomicReference fileFlagInfo, boolean reset) {
        this.ctx = ctx;
        this.filename = filename;
        this.fileFlagInfo = fileFlagInfo;
        this.reset = reset;
    }

    @Override
    public void run() {
        // allowThreadDiskWrites returns the previous policy so it can be put back. Without the
        // restore below, the relaxed policy would stay on this thread.
        final StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final File file = MarkerFiles.getFile(ctx, filename);
            if (file.exists()) {
                // If the file does not exist, fileFlagInfo is left as it was.
                final String content = AppUtils.readFileText(file);
                // Publish object to fileFlagInfo.
                fileFlagInfo.set(new ConfigEntry(new Date(file.lastModified()), content, null));
                // Now that we have copied the file contents, delete the file.
                file.delete();
                ApptimizeLogger.debugQuiet(MarkerFiles.TAG, messages[0] + file.getAbsolutePath());
            }

            // On reset, recreate the file empty.
            if (reset) {
                // Any failure to create the file is caught and ignored, so a reset never makes run
                // throw.
                try {
                    // createNewFile returns false, without throwing, if a file with this name
                    // still exists.
                    file.createNewFile();
                    ApptimizeLogger.debugQuiet(MarkerFiles.TAG, messages[1] + file.getAbsolutePath());
                } catch (Exception e) {
                }
            }
        } finally {
            // This runs whether the body finishes or throws, so the thread's policy is always put
            // back.
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }

    // Decodes the XOR-masked message strings.
    static {
        final String[] encoded = {"", ""};
        final String[] decoded = new String[2];
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int i;
                switch (j % 5) {
                case 0: i = 20; break;
                case 1: i = 30; break;
                case 2: i = 18; break;
                case 3: i = 83; break;
                default: i = 122;
                }
                chars[j] ^= ((char) i);
            }
            decoded[n] = (new String(chars)).intern();
        }
        messages = decoded;
    }

    private static final String[] messages;

}
