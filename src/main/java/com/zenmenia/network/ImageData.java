/*
 * Wraps a single ProfileImage in the public field named image.
 */
package com.zenmenia.network;

import com.zentera.ProfileImage;

public class ImageData {
    public ProfileImage image;
}
