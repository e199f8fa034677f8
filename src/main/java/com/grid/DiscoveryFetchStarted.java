/*
 * Empty EventBus event, posted just before a discover profiles request starts.
 */
package com.grid;

public class DiscoveryFetchStarted {
}
