/*
 * Holds where a crop is saved and its pixel size, fixed once built; Builder takes the destination
 * up front and the size through setSize.
 */
package com.obrora.cropiwa.config;

import android.net.Uri;

/**
 * Where a crop is written and at what size in pixels.
 */
public class CropIwaSaveConfig {

    private final Uri dstUri;
    private final int width;
    private final int height;

    private CropIwaSaveConfig(Uri dstUri, int width, int height) {
        this.dstUri = dstUri;
        this.width = width;
        this.height = height;
    }

    public Uri getDstUri() {
        return dstUri;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static class Builder {

        private final Uri dstUri;
        /**
         * Width and height stay 0 unless setSize is called, so build() alone yields a 0x0 size.
         */
        private int width;
        private int height;

        public Builder(Uri dstUri) {
            this.dstUri = dstUri;
        }

        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public CropIwaSaveConfig build() {
            // Each call makes a new config, so later setSize calls leave earlier configs
            // unchanged.
            return new CropIwaSaveConfig(dstUri, width, height);
        }
    }
}
