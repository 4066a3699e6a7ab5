package com.garrevex.ovpn.models;

/**
 * The version check of the init payload.
 */
public class Verify {
    private String message;
    private boolean warnning;
    private String title;

    public void set_message(String message) {
        this.message = message;
    }

    public void setWarnning(boolean warnning) {
        this.warnning = warnning;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
