/*
 * Declares permission string constants scoped to this app's package name.
 */
package com.elravo.xmercs.gp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.elravo.xmercs.gp.permission.C2D_MESSAGE";
        public static final String gp="com.elravo.xmercs.gp";
    }
}
