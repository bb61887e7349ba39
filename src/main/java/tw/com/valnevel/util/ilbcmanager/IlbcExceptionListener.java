/*
 * Callback for a failed download, given the exception, its URL and the message key.
 */
package tw.com.valnevel.util.ilbcmanager;

public interface IlbcExceptionListener {
	void onDownloadFailure(Exception e, String url, Long key);
}
