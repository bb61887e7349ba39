/*
 * Starts the service and sends a fixed payload to the apply-tag call, then asserts a 200 status
 * and a non-null JSON body. The payload is grouped by place: each place has an id and a tags array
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

public class TestAPIPlace23r1ApplyTag extends ServiceTestCase<EWhereService>
{
	private static EZLog Log = EZLog.newInstance(true);

	public TestAPIPlace23r1ApplyTag()
	{
		super(EWhereService.class);
	}

	public void test() throws Exception
	{
		startService(null);

		EWhereService aService = getService();

		applyTagTest(aService);
	}

	/**
	 * A JSONException while the payload is built is caught and printed. jsonTest is true, so the
	 * last assertion reduces to json != null: a parsed body yields true and a null body yields
	 * false.
	 */
	private void applyTagTest(EWhereService aService)
	{
		boolean jsonTest = true;
		Response res = null;

		try
		{
			res = aService.getWebAPIManager().getEWhereWebAPI().place23().applyTag(getPlaceWithTagTest());
			Log.d("applyTagTest response >>> " + res);
			assertTrue(res.getCode() == 200);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		JSONObject json = res.getBody2JSONObject();

		Log.d("applyTagTest json >>> " + json);
		assertTrue(json != null ? jsonTest : !jsonTest);
	}

	/**
	 * Builds {"places": [...]} with two places, 42846 with three tags and 26604 with one. Tag
	 * 11848 appears under both places with the same sequence and updated_at values. The sequence
	 * literals carry the l suffix because they exceed int range.
	 */
	private JSONObject getPlaceWithTagTest() throws JSONException
	{
		JSONObject oauth = new JSONObject();

		// parameters
		JSONArray placesAry = new JSONArray();

		JSONObject place = new JSONObject();
		place.put("id", 42846);

		JSONArray tagsAry = new JSONArray();
		JSONObject tags1 = new JSONObject();
		tags1.put("id", 11848);
		tags1.put("sequence", 34359738356l);
		tags1.put("updated_at", 1472613505);

		tagsAry.put(tags1);

		JSONObject tags2 = new JSONObject();
		tags2.put("id", 11850);
		tags2.put("sequence", 17179869178l);
		tags2.put("updated_at", 1472613505);

		tagsAry.put(tags2);

		JSONObject tags3 = new JSONObject();
		tags3.put("id", 13727);
		tags3.put("sequence", 261993004995l);
		tags3.put("updated_at", 1472614897);

		tagsAry.put(tags3);

		place.put("tags", tagsAry);

		placesAry.put(place);

		JSONObject place1 = new JSONObject();
		place1.put("id", 26604);

		JSONArray tagsAry1 = new JSONArray();
		JSONObject tags11 = new JSONObject();
		tags11.put("id", 11848);
		tags11.put("sequence", 34359738356l);
		tags11.put("updated_at", 1472613505);

		tagsAry1.put(tags11);

		place1.put("tags", tagsAry1);

		placesAry.put(place1);

		oauth.put("places", placesAry);

		return oauth;
	}
}
