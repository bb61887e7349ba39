package tw.com.valnevel.apps.ewhere;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.test.AndroidTestCase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import junit.framework.Test;
import junit.framework.TestResult;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.valnevel.apps.ewhere.test.TestAPIGetMyCar20r1;
import tw.com.valnevel.apps.ewhere.test.TestAPIPlace23r1ApplyTag;
import tw.com.valnevel.apps.ewhere.test.TestAPIPlace23r1TagApplyPlace;
import tw.com.valnevel.apps.ewhere.test.TestAPISetMyCar20r1;
import tw.com.valnevel.apps.ewhere.test.TestAPIUnSetMyCar20r1;
import tw.com.valnevel.apps.ewhere.test.TestAPIUpdateMyCar20r1;
import tw.com.valnevel.apps.ewhere.test.TestGson;
import tw.com.valnevel.apps.ewhere.test.TestMyCar;
import tw.com.valnevel.apps.ewhere.test.TestMyCar22r1MyCar;
import tw.com.valnevel.apps.ewhere.test.TestMyCar22r1MyCarSet;
import tw.com.valnevel.webapi.ewhere.test.EWhereWebAPITestSuite;

/**
 * Runs the first commit's own checks (apps/ewhere/test, webapi/ewhere/test) as their users ran them on a
 * device, signed in, against the place server: Robolectric plays the device, the loopback server of
 * stubs/ the place server, and the account is one of the sign-in stand-in. As Android's test runner
 * does, each class gives its public test methods (a class with none gives nothing) and an
 * AndroidTestCase gets the application as its context. The JUnit result is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstCommitChecksTest {

	@org.junit.Test
	public void runTheFirstCommitsChecks() throws Exception {
		Phone phone = new Phone();
		phone.signIn("Tess", "912700001", "secret1");
		// the picture TestMyCar22r1MyCarSet uploads, as it was on its user's device
		File picture = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/test.png");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(new int[] { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE }, 2, 2, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		TestSuite suite = new TestSuite("first commit checks");
		for (Class<?> c : new Class<?>[] { TestAPIGetMyCar20r1.class, TestAPISetMyCar20r1.class, TestAPIUnSetMyCar20r1.class,
				TestAPIUpdateMyCar20r1.class, TestAPIPlace23r1ApplyTag.class, TestAPIPlace23r1TagApplyPlace.class, TestMyCar.class,
				TestMyCar22r1MyCar.class, TestMyCar22r1MyCarSet.class, TestGson.class }) {
			for (Method m : c.getMethods()) {
				if (m.getName().startsWith("test") && m.getParameterTypes().length == 0 && m.getReturnType() == void.class
						&& !Modifier.isStatic(m.getModifiers())) {
					Test test = TestSuite.createTest(c, m.getName());
					if (test instanceof AndroidTestCase) ((AndroidTestCase) test).setContext(phone.app);
					suite.addTest(test);
				}
			}
		}
		suite.addTest(EWhereWebAPITestSuite.suite());

		TestResult result = TestRunner.run(suite);
		assertTrue("see the JUnit result above", result.wasSuccessful());
	}
}
