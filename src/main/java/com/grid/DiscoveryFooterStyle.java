/*
 * Holds resource ids for a footer background and its load-more button, both defaulting to -1.
 */
package com.grid;

public class DiscoveryFooterStyle {
    public int backgroundResId = -1;
    public int loadMoreButtonBackgroundResId = -1;
}
