/*
 * Exposes one permission name as a string constant, nested under permission.
 */
package com.melranix;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.hookup.tonight.dating.free.permission.C2D_MESSAGE";
    }
}
