/*
 * Carries a keypad height in a public int field set by the constructor.
 */
package com.obvara;

public class KeyboardShowEvent {

    public int keypadHeight;

    public KeyboardShowEvent(int height) {
        this.keypadHeight = height;
    }
}
