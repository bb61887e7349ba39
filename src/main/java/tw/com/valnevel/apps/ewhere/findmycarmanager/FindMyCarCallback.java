/*
 * Declares four no-argument callbacks that a listener implements to receive find-my-car
 * notifications.
 */
package tw.com.valnevel.apps.ewhere.findmycarmanager;

public interface FindMyCarCallback {
	public void onMyCarAvnSet();

	public void onMyCarMobileSet();

	public void onCompletedMyCarSyn();

	public void onCompleteOperationMyCarJob();

}
