/*
 * Holds one photo's Graph API fields together with the id of its album.
 */
package com.facebook;

import java.io.Serializable;

public class FacebookPhoto implements Serializable {

    public String source;
    public String id;
    public String photo;
    public String albumId;

    /**
     * Returns the source field as it stands, with no resizing and no separate small-image field.
     */
    public String getSmallImageUrl() {
            return source;
        }
}
