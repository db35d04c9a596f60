/*
 * Holds the C2D_MESSAGE permission string as a public constant inside a nested permission class.
 */
package com.beldevik.appframework;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.midwestpetro.app.permission.C2D_MESSAGE";
    }
}
