/*
 * A callback that receives a view object and an integer event code.
 */
package com.apptimize;

public interface ViewEventCallback {

    public void accept(Object view, int eventCode);

}
