/*
 * After the hooked method runs, wraps the target in a ViewHost and tells every listener of the
 * HookInstaller, passing the target's root view.
 */
package com.apptimize;

import java.lang.reflect.Method;

// A popup window was dismissed.
class PopupDismissCallback extends HookCallback {
    final HookInstaller owner;

    PopupDismissCallback(HookInstaller owner) {
        this.owner = owner;
    }

    @Override
    void onInvoke(Method method, final Object target, Object[] args, Object result) {
        // The anonymous host captures target, which is why the parameter is final; getOwner always
        // returns that object.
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
