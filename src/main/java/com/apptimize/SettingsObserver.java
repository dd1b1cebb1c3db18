/*
 * Reads handler.delegate once into a local, so the null check and the call see the same value;
 * without a delegate it does nothing.
 */
package com.apptimize;

/**
 * Data listener of a {@link ServerCommandHandler}: when the store's data change, the visual
 * client is told to apply them again.
 */
class SettingsObserver implements Callback {
    final ServerCommandHandler handler;

    SettingsObserver(ServerCommandHandler handler) {
        this.handler = handler;
    }

    @Override
    public void invoke() {
        ClientListener delegate = handler.delegate;
        if (delegate != null) {
            delegate.onSettingsChanged();
        }
    }
}
