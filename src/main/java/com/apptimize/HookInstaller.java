/*
 * Installs method hooks on PopupWindow and Dialog during construction, using method names from the
 * lookupNames table filled at class load. Each group of hooks is registered through MethodHooks
 * between tryAcquireDelegate and releaseDelegate, and each callback object receives this
 * installer. If a method is missing, the host's error reporter and the log are told, and hooks
 * already registered in that group stay in place. addListener collects ChangeListener observers in
 * listeners.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class HookInstaller {
    /**
     * host must be assigned before the hook methods run, because their failure paths call
     * host.getErrorReporter().
     */
    public HookInstaller(UiTaskDispatcher uiTaskDispatcher, HostContext hostContext) {
        host = hostContext;
        hookPopupWindow();
        hookDialog();
    }

    /**
     * A plain ArrayList, so addListener keeps call order and keeps duplicates.
     */
    List<ChangeListener> listeners = new ArrayList<>();

    public void addListener(ChangeListener observer) {
        listeners.add(observer);
    }

    private void hookPopupWindow() {
        // The finally block releases the delegate even when a lookup throws, so each acquire is
        // paired with a release.
        MethodHooks.tryAcquireDelegate();
        try {
            // getDeclaredMethod searches only PopupWindow's own declarations, non-public ones
            // included, so an inherited method would not be found.
            final Method showPopupMethod = PopupWindow.class.getDeclaredMethod(lookupNames[1], new Class[]{WindowManager.LayoutParams.class});
            MethodHooks.registerHookIfEnabled(showPopupMethod, new PopupLayoutCallback(this));

            final Method dismissPopupMethod = PopupWindow.class.getDeclaredMethod(lookupNames[2], new Class[]{});
            MethodHooks.registerHookIfEnabled(dismissPopupMethod, new PopupDismissCallback(this));
        } catch (NoSuchMethodException e) {
            host.getErrorReporter().reportException(ErrorCode.HOOK_INSTALL_FAILED, e);
            ApptimizeLogger.errorThrowable(TAG, lookupNames[0], e);
        } finally {
            MethodHooks.releaseDelegate();
        }
    }

    private void hookDialog() {
        MethodHooks.tryAcquireDelegate();
        try {
            // Here show uses lookupNames[4] and dismiss uses [3], unlike the popup order.
            final Method showDialogMethod = Dialog.class.getDeclaredMethod(lookupNames[4], new Class[]{});
            MethodHooks.registerHookIfEnabled(showDialogMethod, new DialogShowCallback(this));

            final Method dismissDialogMethod = Dialog.class.getDeclaredMethod(lookupNames[3], new Class[]{});
            MethodHooks.registerHookIfEnabled(dismissDialogMethod, new DialogDismissCallback(this));
        } catch (NoSuchMethodException e) {
            host.getErrorReporter().reportException(ErrorCode.HOOK_INSTALL_FAILED, e);
            ApptimizeLogger.errorThrowable(TAG, lookupNames[5], e);
        } finally {
            MethodHooks.releaseDelegate();
        }
    }

    static final String TAG = HookInstaller.class.getSimpleName();

    private HostContext host;

    /**
     * Indexes 0 and 5 are log messages; 1 to 4 are method names.
     */
    private static final String[] lookupNames;

    static {
        String[] names = new String[6];
        lookupNames = names;
        names[0] = decode("").intern();
        names[1] = decode("").intern();
        names[2] = decode("").intern();
        names[3] = decode("").intern();
        names[4] = decode("").intern();
        names[5] = decode("").intern();
    }

    // Strings are kept XOR-encoded and decoded once when the class is loaded.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
