/*
 * Holds two JUnit 3 tests for the sequence and command APIs; each prints a banner, and neither
 * calls any API code.
 */
package tw.com.valnevel.webapi.ewhere.test;

import junit.framework.TestCase;

public class Place22r1Test extends TestCase {
	
	/**
	 * 接受-流水號API
	 * 
	 * @throws Exception
	 */
	public void testAPIApplySequence() throws Exception {
		System.out.println("---------------------------");
		System.out.println("test testAPIApplySequence");
		System.out.println("---------------------------");
		String yes = "yes";
		assertTrue(("yes").equals(yes));
	}
	
	/**
	 * 接收-指令API
	 * 
	 * @throws Exception
	 */
	public void testAPISyncSequence() throws Exception {
		// With no assertion here, JUnit reports this test as passed as long as the prints finish
		// without throwing.
		System.out.println("---------------------------");
		System.out.println("test testAPISyncSequence");
		System.out.println("---------------------------");
	}
}
