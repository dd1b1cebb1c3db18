/*
 * Each get reads the service's messenger and returns its binder, so that messenger must be set by
 * the time get runs.
 */
package com.apptimize;

import android.os.IBinder;

class MessengerBinderProvider extends NamedEntity<IBinder> {
    final ApptimizeService service;

    MessengerBinderProvider(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public IBinder get() {
        return service.messenger.getBinder();
    }

}
