// Stand-in for android.test.AndroidTestCase (not in android-all; the published jar only throws "Stub!"):
// a JUnit 3 test case that hands its tests a Context, by default the running application's.
package android.test;

import android.content.Context;

import junit.framework.TestCase;

public abstract class AndroidTestCase extends TestCase {

	private Context mContext;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * The context set with setContext, otherwise the application of the current process (looked up
	 * through the hidden android.app.ActivityThread.currentApplication()).
	 */
	public Context getContext() {
		if (mContext == null) {
			try {
				mContext = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			} catch (Exception e) {
				throw new IllegalStateException("no application context", e);
			}
		}
		return mContext;
	}
}
