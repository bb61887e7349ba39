/*
 * One-method callback interface; the method takes no arguments and returns nothing.
 */
package tw.com.valnevel.apps.ewhere.service.sequencemanager;

public interface SequenceCallback {

	void onCompletedSequenceSync();
}
