/*
 * Bundles the Place22r1Test cases into one JUnit 3 suite, which runners pick up through the static
 * suite() method.
 */
package tw.com.valnevel.webapi.ewhere.test;

import junit.framework.TestCase;
import junit.framework.TestSuite;

public class EWhereWebAPITestSuite extends TestCase {

	public static TestSuite suite() {
		TestSuite suite = new TestSuite();
		// 測試清單:
		// 1. 接受-流水號API
		// 2. 接受-指令API
		suite.addTestSuite(Place22r1Test.class);
		return suite;
	}
	
}
