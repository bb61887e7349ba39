/*
 * Starts the service and calls the unset-my-car endpoint with no arguments, then asserts a 200
 * status and a non-null JSON body.
 */
package tw.com.valnevel.apps.ewhere.test;

import android.test.ServiceTestCase;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCar;

public class TestAPIUnSetMyCar20r1 extends ServiceTestCase<EWhereService>
{
	private static EZLog Log = EZLog.newInstance(true);

	/**
	 * The HTTP status the unset call must return.
	 */
	int aResponseCode = 200;

	public TestAPIUnSetMyCar20r1()
	{
		super(EWhereService.class);
	}

	public void test() throws Exception
	{
		startService(null);

		EWhereService aService = getService();

		unSetTest(aService);
	}

	/**
	 * Fails on any status other than aResponseCode, or when the body does not yield a JSONObject.
	 */
	public void unSetTest(EWhereService aService) throws Exception
	{
		Response response = aService.getWebAPIManager().getEWhereWebAPI().myCar20().unSetMyCarInfo();
		Log.d("Tester___unSet.Response1=[" + response + "]");
		assertTrue(response.getCode() == aResponseCode);

		JSONObject body = response.getBody2JSONObject();
		Log.d("Tester___unSet.Response2=[" + body + "]");
		assertTrue(body != null);
	}

	private MyCar getTestUpdateData()
	{
		MyCar myCar = new MyCar();
		myCar.setSerial(1450938175424l);

		return myCar;
	}

	/**
	 * Returns the current time in milliseconds as a boxed Long.
	 */
	private Long getSerical()
	{
		long aSerial = System.currentTimeMillis();
		return aSerial;
	}
}
