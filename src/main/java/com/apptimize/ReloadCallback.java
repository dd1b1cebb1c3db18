/*
 * Callback that, when invoked, clears the owning ClientCore's reloading flag through its static
 * setter.
 */
package com.apptimize;

class ReloadCallback
implements Callback {
    final ClientCore owner;

    ReloadCallback(ClientCore owner) {
        this.owner = owner;
    }

    @Override
    public void invoke() {
        ClientCore.setReloading(owner, false);
    }
}
