package com.obrora;

import java.io.Serializable;

/**
 * On-screen rectangle of a tapped card or tile, in pixels. It goes into fragment arguments, so it
 * is Serializable.
 */
public class ViewPosition implements Serializable {

    public int x;
    public int y;
    public int width;
    public int height;

    public ViewPosition(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
