/*
 * Calls onSyncStart before every fetch; markReady follows only a true fetch result and
 * checkExpiration only a false one, so each tick ends in exactly one of the two.
 */
package com.apptimize;

/**
 * ConfigManager's timer tick: fetches the metadata from the first server that answers; the first
 * answer makes the manager ready, a tick without one checks whether the held metadata expired.
 */
final class ConfigTask extends Task {
    final ConfigManager owner;
    final HostContext environment;

    ConfigTask(ConfigManager owner, HostContext environment) {
        this.owner = owner;
        this.environment = environment;
    }

    @Override
    public void run() {
        owner.onSyncStart();
        if (owner.fetchFromAnyServer()) {
            owner.markReady();
        } else {
            owner.checkExpiration();
        }
    }
}
