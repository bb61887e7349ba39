/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package tw.com.valnevel.apps.ewhere;

public final class Manifest {
    public static final class permission {
	  public static final String C2D_MESSAGE="tw.com.valnevel.apps.ewhere.permission.C2D_MESSAGE";
	}
}
