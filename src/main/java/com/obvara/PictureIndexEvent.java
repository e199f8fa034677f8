/*
 * Carries a single int index, set once by the constructor.
 */
package com.obvara;

public class PictureIndexEvent {

    public int index;

    public PictureIndexEvent(int index) {
        this.index = index;
    }
}
