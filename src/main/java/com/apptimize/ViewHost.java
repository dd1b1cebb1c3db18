/*
 * Exposes the object a secondary window belongs to through getOwner.
 */
package com.apptimize;

// A window other than the activity's own (a popup window or a dialog) holding views.
interface ViewHost {
    Object getOwner();
}
