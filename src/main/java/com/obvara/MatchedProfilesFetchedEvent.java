/*
 * Has no fields or methods, so its type is the only information an instance carries.
 */
package com.obvara;

public class MatchedProfilesFetchedEvent {
}
