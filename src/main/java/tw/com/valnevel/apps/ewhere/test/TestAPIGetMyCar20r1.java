/*
 * Starts the service under the Android service test harness and calls the get-my-car endpoint
 * through its web API manager. The test asserts a 200 status and a body that yields a JSON object.
 */
package tw.com.valnevel.apps.ewhere.test;

import android.test.ServiceTestCase;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.net.Response;

public class TestAPIGetMyCar20r1 extends ServiceTestCase<EWhereService>
{
	private static EZLog Log = EZLog.newInstance(true);

	/**
	 * The HTTP status the call must return.
	 */
	int aResponseCode = 200;

	public TestAPIGetMyCar20r1()
	{
		super(EWhereService.class);
	}

	public void test() throws Exception
	{
		startService(null);

		EWhereService aService = getService();

		getTest(aService);
	}

	public void getTest(EWhereService aService) throws Exception
	{
		Response response = aService.getWebAPIManager().getEWhereWebAPI().myCar20().getMyCarInfo();
		Log.d("Tester___getTest.Response1=[" + response + "]");
		assertTrue(response.getCode() == aResponseCode);

		JSONObject body = response.getBody2JSONObject();
		Log.d("Tester___getTest.Response2=[" + body + "]");
		assertTrue(body != null);
	}

}
