package tw.com.valnevel.util.ilbcmanager;

/**
 * Result callback.
 * 
 * @param <V>
 *            callback value type
 */
public interface AsyncCallback<V> {

	/**
	 * @param v
	 *            return value
	 * @return return false, will despise the remaining callback. true, will be
	 *         deal with the remaining callback.
	 */
	boolean onCallback(V v);
}
