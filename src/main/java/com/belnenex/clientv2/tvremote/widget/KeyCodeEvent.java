package com.belnenex.clientv2.tvremote.widget;

/** A press of a KeyCodeButton: the Android key code it carries. */
public class KeyCodeEvent {
    private final int keyCode;

    public KeyCodeEvent(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
