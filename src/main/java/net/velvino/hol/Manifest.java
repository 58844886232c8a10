/*
 * Declares the app's custom permission name as a constant.
 */
package net.velvino.hol;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "net.velvino.hol.permission.C2D_MESSAGE";
    }
}
