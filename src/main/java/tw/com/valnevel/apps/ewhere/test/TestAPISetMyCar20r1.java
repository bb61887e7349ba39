/*
 * Starts the service and sends a my-car record to the set call, then asserts a 200 status and a
 * non-null JSON body. The record has a fresh serial on every run and a fixed location.
 */
package tw.com.valnevel.apps.ewhere.test;

import android.test.ServiceTestCase;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCar;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarLocation;

public class TestAPISetMyCar20r1 extends ServiceTestCase<EWhereService> {
    private static EZLog Log = EZLog.newInstance(true);

    /**
     * The HTTP status the set call must return.
     */
    int aResponseCode = 200;

    public TestAPISetMyCar20r1() {
        super(EWhereService.class);
    }

    public void test() throws Exception {
        startService(null);

        EWhereService aService = getService();

        setTest(aService);
    }

    public void setTest(EWhereService aService) throws Exception {
        Response response = aService.getWebAPIManager().getEWhereWebAPI().myCar20().setMyCarInfo(getTestData());
        Log.d("Tester___setTest.Response1=[" + response + "]");
        assertTrue(response.getCode() == aResponseCode);

        JSONObject body = response.getBody2JSONObject();
        Log.d("Tester___setTest.Response2=[" + body + "]");
        assertTrue(body != null);
    }

    /**
     * Builds the car with a serial from getSerical and a location of latitude 10.182206 and
     * longitude 100.617551.
     */
    private MyCar getTestData() {
        MyCar myCar = new MyCar();
        myCar.setSerial(getSerical());

        MyCarLocation aMyCarLocation = new MyCarLocation();
        aMyCarLocation.setLat(10.182206);
        aMyCarLocation.setLng(100.617551);
        myCar.setMyCarLocation(aMyCarLocation);
        return myCar;
    }

    /**
     * Returns the current time in milliseconds, so each run sends a different serial.
     */
    private Long getSerical() {
        long aSerial = System.currentTimeMillis();
        return aSerial;
    }
}
