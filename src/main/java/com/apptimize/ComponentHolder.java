/*
 * Contract for objects that expose a Component together with the Android Context it belongs to.
 */
package com.apptimize;

import android.content.Context;

public interface ComponentHolder {

    Component getComponent();

    Context getContext();

}
