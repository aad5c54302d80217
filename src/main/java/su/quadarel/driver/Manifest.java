/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package su.quadarel.driver;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "su.quadarel.driver.permission.C2D_MESSAGE";
    }
}
