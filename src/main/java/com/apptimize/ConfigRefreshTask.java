/*
 * Task that checks the active tests held by the client's config store. If the validator rejects
 * them, it logs a message and stops. Otherwise it reports them to the client's listener. When
 * applyImmediately is set, it then queues a NotifyObserversTask on the client's dispatcher, so
 * observers are notified only after the listener has been called.
 */
package com.apptimize;

import java.util.List;

class ConfigRefreshTask extends Task {
    final ClientCore clientCore;
    final boolean applyImmediately;

    ConfigRefreshTask(
            ClientCore clientCore,
            boolean applyImmediately) {
        this.clientCore = clientCore;
        this.applyImmediately = applyImmediately;
    }

    @Override
    public void run() {
        final List<ActiveTest> entries = clientCore.configStore.getActiveTests();
        if (!clientCore.validator.validate(entries)) {
            ApptimizeLogger.infoFixedTag(ClientCore.TAG, message);
            return;
        }
        // getActiveTests is called again here instead of reusing entries, so the listener receives
        // whatever the store holds at this moment.
        clientCore.listener.onConfigLoaded(clientCore.configStore.getActiveTests());
        if (applyImmediately) {
            clientCore.dispatcher.dispatch(new NotifyObserversTask(this));
        }
    }

    // Decodes the XOR-masked message string.
    static {
        int i, j;
        char[] fs;

        fs = ("").toCharArray();
        for (j = 0; j < fs.length; j++) {
            switch (j % 5) {
            case 0: i = 92; break;
            case 1: i = 89; break;
            case 2: i = 73; break;
            case 3: i = 5; break;
            default: i = 64;
            }
            fs[j] ^= ((char) i);
        }
        message = (new String(fs)).intern();
    }

    private static final String message;
}
