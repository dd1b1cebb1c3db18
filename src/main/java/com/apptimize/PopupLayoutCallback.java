/*
 * The counterpart of PopupDismissCallback, calling onShown instead of onDismissed: each
 * HookInstaller listener gets a ViewHost for the hooked target and its root view.
 */
package com.apptimize;

import java.lang.reflect.Method;

// A popup window was laid out on screen.
class PopupLayoutCallback extends HookCallback {
    final HookInstaller owner;

    PopupLayoutCallback(HookInstaller owner) {
        this.owner = owner;
    }

    @Override
    void onInvoke(Method method, final Object target, Object[] args, Object result) {
        ViewHost host = new ViewHost() {
            @Override
            public Object getOwner() {
                return target;
            }
        };
        // The root view is looked up again for every listener rather than once.
        for (ChangeListener listener : owner.listeners) {
            listener.onShown(host, ViewUtils.findRootView(target));
        }
    }
}
