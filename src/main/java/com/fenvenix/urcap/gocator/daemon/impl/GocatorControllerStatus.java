package com.fenvenix.urcap.gocator.daemon.impl;

public enum GocatorControllerStatus {
    IDLE,
    CONNECTED,
    RUNNING,
    ERROR;
}
