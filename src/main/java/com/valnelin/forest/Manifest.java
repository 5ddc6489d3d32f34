/*
 * Holds the custom permission name used for receiving cloud push messages.
 */
package com.valnelin.forest;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valnelin.forest.permission.C2D_MESSAGE"; 
    }
}
