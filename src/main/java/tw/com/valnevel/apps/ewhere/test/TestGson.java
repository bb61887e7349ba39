/*
 * Checks Gson mapping for the car location type. test() runs jsonToObjectTest, which builds a
 * JSONObject with address, clientCreatedAt, lat and lng, deserializes it with Gson and logs each
 * field. objectToJsonTest fills a location, serializes it with Gson and parses the result back
 * into a JSONObject.
 */
package tw.com.valnevel.apps.ewhere.test;

import android.test.AndroidTestCase;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarLocation;

public class TestGson extends AndroidTestCase {
    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    public void test() {
        jsonToObjectTest();

    }

    /**
     * gsonTest is true, so the assertion holds only when the parsed JSONObject is non-null.
     */
    private void objectToJsonTest() {
        boolean gsonTest = true;

        Gson gson = new Gson();
        MyCarLocation myCarLocation = new MyCarLocation();
        myCarLocation.setAddress("12345555");
        myCarLocation.setClientCreatedAt(System.currentTimeMillis());
        myCarLocation.setLat(24.111111);
        myCarLocation.setLng(120.222222);

        JSONObject json;
        try {
            json = new JSONObject(gson.toJson(myCarLocation));
            assertTrue(json == null ? !gsonTest : gsonTest);
            EZLog.dd("json  >>> " + json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A default Gson matches JSON keys to field names, so these keys come through only if they
     * equal MyCarLocation's field names. The assertion is true exactly when location is non-null,
     * because gsonTest is true.
     */
    private void jsonToObjectTest() {
        boolean gsonTest = true;

        Gson gson = new Gson();
        JSONObject json = new JSONObject();

        try {
            json.put("address", "12345555");
            json.put("clientCreatedAt", System.currentTimeMillis());
            json.put("lat", 24.111111);
            json.put("lng", 120.222222);

            MyCarLocation location = gson.fromJson(json.toString(), MyCarLocation.class);
            assertTrue(location == null ? !gsonTest : gsonTest);
            EZLog.dd("location  address >>> " + location.getAddress());
            EZLog.dd("location  client createdAt >>> " + location.getClientCreatedAt());
            EZLog.dd("location  lat >>> " + location.getLat());
            EZLog.dd("location  lng >>> " + location.getLng());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject getTestData() {
        JSONObject params = new JSONObject();
        return params;
    }
}
