/*
 * Declares this package's custom C2D_MESSAGE permission name as a string constant.
 */
package fic.pt24kitchen.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="fic.pt24kitchen.app.permission.C2D_MESSAGE";
    }
}
