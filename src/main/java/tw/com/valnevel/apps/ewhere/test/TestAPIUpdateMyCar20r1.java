/*
 * Starts the service and sends an update-my-car call with a fixed serial and a fixed location,
 * then asserts a 200 status and a non-null JSON body.
 */
package tw.com.valnevel.apps.ewhere.test;

import android.test.ServiceTestCase;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCar;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarLocation;

public class TestAPIUpdateMyCar20r1 extends ServiceTestCase<EWhereService>
{
	private static EZLog Log = EZLog.newInstance(true);

	/**
	 * The HTTP status the update call must return.
	 */
	int aResponseCode = 200;

	public TestAPIUpdateMyCar20r1()
	{
		super(EWhereService.class);
	}

	public void test() throws Exception
	{
		startService(null);

		EWhereService aService = getService();

		updateTest(aService);
	}

	/**
	 * Runs the same checks as the other my-car tests: the status must equal aResponseCode and the
	 * body must parse to a JSONObject.
	 */
	public void updateTest(EWhereService aService) throws Exception
	{
		Response response = aService.getWebAPIManager().getEWhereWebAPI().myCar20().updateMyCarInfo(getTestUpdateData());
		Log.d("Tester___updateTest.Response1=[" + response + "]");
		assertTrue(response.getCode() == aResponseCode);

		JSONObject body = response.getBody2JSONObject();
		Log.d("Tester___updateTest.Response2=[" + body + "]");
		assertTrue(body != null);
	}

	/**
	 * The serial is a fixed literal, not one from getSerical, so every run sends the same serial.
	 */
	private MyCar getTestUpdateData()
	{
		MyCar myCar = new MyCar();
		myCar.setSerial(1451035412613l);

		MyCarLocation aMyCarLocation = new MyCarLocation();
		aMyCarLocation.setLat(50.182206);
		aMyCarLocation.setLng(500.617551);
		myCar.setMyCarLocation(aMyCarLocation);
		return myCar;
	}

	/**
	 * Returns the current time in milliseconds.
	 */
	private Long getSerical()
	{
		long aSerial = System.currentTimeMillis();
		return aSerial;
	}
}
