/*
 * Runs after a hooked dialog method. It wraps the call's target, the dialog, as a ViewHost and
 * tells each of HookInstaller's listeners about it, passing the dialog's root view.
 */
package com.apptimize;

import java.lang.reflect.Method;

// A dialog was dismissed.
class DialogDismissCallback extends HookCallback {
    final HookInstaller owner;

    DialogDismissCallback(HookInstaller owner) {
        this.owner = owner;
    }

    @Override
    void onInvoke(Method method, final Object target, Object[] args, Object result) {
        // The target is final so the anonymous host can capture it; getOwner returns the dialog
        // itself.
        ViewHost host = new ViewHost() {
            @Override
            public Object getOwner() {
                return target;
            }
        };
        for (ChangeListener listener : owner.listeners) {
            listener.onDismissed(host, ViewUtils.findRootView(target));
        }
    }
}
