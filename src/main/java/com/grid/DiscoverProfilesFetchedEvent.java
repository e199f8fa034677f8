/*
 * Empty EventBus event, posted after fetched profiles are cached and saved.
 */
package com.grid;

public class DiscoverProfilesFetchedEvent {
}
