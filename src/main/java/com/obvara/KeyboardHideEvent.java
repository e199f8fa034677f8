/*
 * Carries a keypad height in a public int field set by the constructor.
 */
package com.obvara;

public class KeyboardHideEvent {

    public int keypadHeight;

    public KeyboardHideEvent(int height) {
        this.keypadHeight = height;
    }
}
