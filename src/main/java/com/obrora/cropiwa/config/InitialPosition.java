package com.obrora.cropiwa.config;

/**
 * Where a newly shown picture is placed in the crop view.
 */
public enum InitialPosition {
    /** scaled to just cover the crop frame and centred in it */
    CENTER_CROP
}
