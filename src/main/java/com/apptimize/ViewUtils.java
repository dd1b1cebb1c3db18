/*
 * Static helpers that find the root view of an activity, dialog or popup window, read a root
 * view's on-screen position, and check visibility and child clipping. findRootView warns through
 * ApptimizeLogger about any other object, using the tag and message prefix set in the static
 * initializer.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class ViewUtils {
    private static final String tag;
    private static final String prefix;
    public static int counter = 0;

    public static View getRootView(Activity activity) {
        return activity.getWindow().getDecorView().getRootView();
    }

    public static View findRootView(Object object) {
        // Stays null for anything that is neither a Dialog nor a PopupWindow, null included, so
        // callers must handle a null return.
        View rootView = null;

        if (object instanceof Dialog) {
            rootView = ((Dialog) object).getWindow().getDecorView().getRootView();
        } else if (object instanceof PopupWindow) {
            // For a popup the root comes from its content view rather than a window decor view.
            rootView = ((PopupWindow) object).getContentView().getRootView();
        } else {
            ApptimizeLogger.warning(tag, prefix + object);
        }

        return rootView;
    }

    public static Point getScreenLocation(View view) {
        // Only a view that is its own root gets its real screen position. Any other view gets (0,
        // 0), which matches a root at the screen origin, so the result can't tell the two apart.
        if (view == view.getRootView()) {
            int[] location = new int[2];
            // getLocationOnScreen writes x into index 0 and y into index 1.
            view.getLocationOnScreen(location);
            return new Point(location[0], location[1]);
        }
        return new Point(0, 0);
    }

    public static boolean isHidden(View view) {
        // Both INVISIBLE and GONE count as hidden, so only VISIBLE returns false.
        return view.getVisibility() == View.INVISIBLE ||
                view.getVisibility() == View.GONE;
    }

    /**
     * The NewApi lint check is suppressed for getClipChildren, and this method makes no API-level
     * check of its own.
     */
    @SuppressLint("NewApi")
    public static boolean isClipChildren(ViewGroup view){
        return view.getClipChildren();
    }

    static {
        prefix = decode("");
        // The logging tag is the class's simple name.
        tag = ViewUtils.class.getSimpleName();
    }

    // Reverses the XOR obfuscation applied to the string constant.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        // Each character is XORed with a key chosen by index modulo 5, here cycling 15, 24, 120,
        // 87, 81.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
