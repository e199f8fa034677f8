/*
 * Empty EventBus event, posted when a discover fetch fails or is refused.
 */
package com.grid;

public class DiscoverProfilesFetchFailed {
}
