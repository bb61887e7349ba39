/*
 * Contract for fragments that can close themselves and return a parent of type P.
 */
package tw.com.valnevel.apps.ewhere;

public interface FragmentBase<P> {
	/**
	 * 關閉Fragment
	 */
	public void close();

	public P getMyParent();
}
