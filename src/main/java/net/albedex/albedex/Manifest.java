/*
 * Exposes the app's custom permission name as a string constant.
 */
package net.albedex.albedex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.albedex.albedex.permission.C2D_MESSAGE";
    }
}
