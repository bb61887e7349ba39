/*
 * Starts the service and sends a fixed payload to the tag-apply-place call, then asserts a 200
 * status and a non-null JSON body. The payload is grouped by tag: one tag id has a places array
 * whose entries carry id, sequence and updated_at.
 */
package tw.com.valnevel.apps.ewhere.test;

import android.test.ServiceTestCase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.net.Response;

public class TestAPIPlace23r1TagApplyPlace extends ServiceTestCase<EWhereService> {
    private static EZLog Log = EZLog.newInstance(true);

    public TestAPIPlace23r1TagApplyPlace() {
        super(EWhereService.class);
    }

    public void test() throws Exception {
        startService(null);

        EWhereService aService = getService();

        tagApplyPlaceTest(aService);
    }

    /**
     * A JSONException while the payload is built is caught and printed. jsonTest is true, so the
     * final assertion holds only when the body parsed to a non-null JSONObject.
     */
    private void tagApplyPlaceTest(EWhereService aService) {
        boolean jsonTest = true;
        Response res = null;

        try {
            res = aService.getWebAPIManager().getEWhereWebAPI().place23().tagApplyPlace(getTagWithPlaceTest());
            Log.d("tagApplyPlaceTest response >>> " + res);
            assertTrue(res.getCode() == 200);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject json = res.getBody2JSONObject();

        Log.d("tagApplyPlaceTest json >>> " + json);
        assertTrue(json != null ? jsonTest : !jsonTest);
    }

    /**
     * Builds {"tags": [{"id": 13997, "places": [three entries]}]}. All three places share one
     * updated_at value, and each sequence literal needs the l suffix because it exceeds int range.
     */
    private JSONObject getTagWithPlaceTest() throws JSONException {
        JSONObject oauth = new JSONObject();

        // parameters
        JSONArray tagsAry = new JSONArray();

        JSONObject tag = new JSONObject();
        tag.put("id", 13997);

        JSONArray placesAry = new JSONArray();
        JSONObject places1 = new JSONObject();
        places1.put("id", 25614);
        places1.put("sequence", 1422707916464l);
        places1.put("updated_at", 1472640835);
        placesAry.put(places1);

        JSONObject places2 = new JSONObject();
        places2.put("id", 25795);
        places2.put("sequence", 1420560432820l);
        places2.put("updated_at", 1472640835);
        placesAry.put(places2);

        JSONObject places3 = new JSONObject();
        places3.put("id", 25651);
        places3.put("sequence", 1419486690998l);
        places3.put("updated_at", 1472640835);
        placesAry.put(places3);

        tag.put("places", placesAry);

        tagsAry.put(tag);

        oauth.put("tags", tagsAry);

        return oauth;
    }
}
