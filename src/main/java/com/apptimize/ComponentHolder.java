package com.apptimize;

public interface ComponentHolder {

    Component getComponent();

}
