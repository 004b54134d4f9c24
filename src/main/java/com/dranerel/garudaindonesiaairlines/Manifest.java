/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant for code.
 */
package com.dranerel.garudaindonesiaairlines;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.dranerel.garudaindonesiaairlines.permission.C2D_MESSAGE";
    }
}
