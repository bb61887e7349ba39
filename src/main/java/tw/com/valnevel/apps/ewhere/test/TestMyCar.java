/*
 * Instrumentation test that starts EWhereService and reaches its find-my-car manager, with helpers
 * that build MyCar values from hand-made JSON. test, the one public method besides the
 * constructor, starts the service and fetches the manager. testSyn takes a service and a manager
 * and branches on whether a current car exists: if none does, it stores the built car through
 * setMyCarStatusNONE and expects one afterwards; if one does, it offers the car through
 * setNewMyCar and expects false. Both builders put location, image and voice objects under one
 * root JSON object, pass it to the MyCar constructor, and return null if a JSONException is
 * thrown.
 */
package tw.com.valnevel.apps.ewhere.test;

import android.test.ServiceTestCase;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.findmycarmanager.FindMyCarManager;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCar;

public class TestMyCar extends ServiceTestCase<EWhereService>{
  /**
   * Static logger shared by all instances of this test class.
   */
  private static EZLog Log = EZLog.newInstance(true);
  public TestMyCar() {
    super(EWhereService.class);
  }

  int aResponseCode = 200;
  /**
   * startService(null) starts the service with a null intent, and getService returns the instance
   * ServiceTestCase started. The manager returned here is discarded and nothing is asserted, so
   * the test passes as long as neither call throws.
   */
  public void test() throws Exception {
    startService(null);
    EWhereService service = getService();

    service.getFindMyCarManager();
  }

  /**
   * Uses the update payload, not getTestMyCar, for both branches, and logs the image, voice and
   * location the manager holds after the call.
   */
  private void testSyn(EWhereService service, FindMyCarManager mFindMyCarManager) {
    MyCar serverMyCar = getTestUpdateMyCar();

    if(!mFindMyCarManager.isCurrentMyCarExist()){
      Log.d("tester___! isCurrentMyCarExist()");
      Log.d("tester___add:");
      // When no current car exists, the server car is stored directly, and the assertion below
      // then expects isCurrentMyCarExist to turn true.
      mFindMyCarManager.setMyCarStatusNONE(serverMyCar);

      Log.d("tester___MyCarImage=["+ mFindMyCarManager.getMyCarImage());
      Log.d("tester___MyCarVoice=["+mFindMyCarManager.getMyCarVoice());
      Log.d("tester___MyCarLocation=["+ mFindMyCarManager.getMyCarLocation());
      assertTrue(mFindMyCarManager.isCurrentMyCarExist());
    }else {
      Log.d("tester___isCurrentMyCarExist() updating...");
      // ret?false:true in the assertion below inverts ret, so the check passes only when
      // setNewMyCar returns false.
      boolean ret = mFindMyCarManager.setNewMyCar(serverMyCar);
      Log.d("tester___MyCarImage=["+ mFindMyCarManager.getMyCarImage());
      Log.d("tester___MyCarVoice=["+mFindMyCarManager.getMyCarVoice());
      Log.d("tester___MyCarLocation=["+ mFindMyCarManager.getMyCarLocation());
      // the update is expected to be rejected
      assertTrue(ret?false:true);
    }
  }

  /**
   * Builds a car whose image, location and voice share the same fixed created_at seconds value,
   * with client_created_at taken from the current clock.
   */
  private MyCar getTestMyCar() {
    MyCar retMyCar = null;
    JSONObject locationJson = new JSONObject();
    JSONObject imageJson = new JSONObject();
    JSONObject voiceJson = new JSONObject();
    try {


      // timeMillis is logged and used only for the image; location and voice each read the clock
      // again, so their values can be a few milliseconds later.
      long timeMillis = System.currentTimeMillis();
      Log.d("tester___timeMillis=" + timeMillis);
      // image
      imageJson.put("client_created_at", timeMillis);
      imageJson.put("url", "http://s3-ap-southeast-1.amazonaws.com/mycar-alpha.example/100021866/1473298422302.jpg");
      imageJson.put("size", 258238);
      imageJson.put("width", 800);
      imageJson.put("height", 450);
      imageJson.put("created_at", 1473298422);
      // In org.json, putting null removes the key, so updated_at is absent from all three objects
      // rather than stored as null.
      imageJson.put("updated_at",  null);
      imageJson.put("set_from",  "phone");
      imageJson.put("status",  "phone_manual");

      // location
      locationJson.put("client_created_at", System.currentTimeMillis());
      locationJson.put("lat", "25.033086326202");
      locationJson.put("lng", "121.56317252666");
      locationJson.put("created_at", 1473298422);
      locationJson.put("updated_at", null);
      locationJson.put("set_from", "avn");
      locationJson.put("status", "move");

      // voice
      voiceJson.put("client_created_at", System.currentTimeMillis());
      voiceJson.put("url", "http://s3-ap-southeast-1.amazonaws.com/mycar-alpha.example/100021866/1473298422401.ilbc");
      voiceJson.put("duration", 5000);
      voiceJson.put("size", 9967);
      voiceJson.put("created_at", 1473298422);
      voiceJson.put("updated_at", null);
      voiceJson.put("set_from", "avn");
      voiceJson.put("status", "move");


      // The root object uses the keys location, image and voice, one sub-object each.
      JSONObject object = new JSONObject();

      object.put("location",locationJson);
      object.put("image",imageJson);
      object.put("voice",voiceJson);

      retMyCar = new MyCar(object);
    } catch (JSONException e) {
      // On a JSONException the trace is printed and retMyCar stays null, so callers can receive
      // null.
      e.printStackTrace();
    }
    return retMyCar;

  }

  /**
   * Builds a variant of getTestMyCar: sizes, dimensions, duration, coordinates and created_at are
   * each raised by a little, updated_at is 3, and the source and status strings carry suffixes.
   */
  private MyCar getTestUpdateMyCar() {
    MyCar retMyCar = null;
    JSONObject locationJson = new JSONObject();
    JSONObject imageJson = new JSONObject();
    JSONObject voiceJson = new JSONObject();
    try {

      // Only the image uses timeMillis; the location's client_created_at below is put as a fixed
      // string literal, not a number, and the voice reads the clock again.
      long timeMillis = System.currentTimeMillis();
      // image
      imageJson.put("client_created_at",timeMillis);
      imageJson.put("url", "http://s3-ap-southeast-1.amazonaws.com/mycar-alpha.example/100021866/1473298422302_new3.jpg");
      imageJson.put("size", 258240);
      imageJson.put("width", 802);
      imageJson.put("height", 453);
      imageJson.put("created_at", 1473298424);
      // A numeric updated_at of 3 keeps the key present, unlike the null put in getTestMyCar.
      imageJson.put("updated_at",  3);
      imageJson.put("set_from",  "phone_new3");
      imageJson.put("status",  "phone_manual_new3");

      // location
      locationJson.put("client_created_at", "1473331053775");
      locationJson.put("lat", "25.033086326204");
      locationJson.put("lng", "121.56317252668");
      locationJson.put("created_at", 1473298424);
      locationJson.put("updated_at", 3);
      locationJson.put("set_from", "avn_old_3");
      locationJson.put("status", "move_old_3");

      // voice
      voiceJson.put("client_created_at", System.currentTimeMillis());
      voiceJson.put("url", "http://s3-ap-southeast-1.amazonaws.com/mycar-alpha.example/100021866/1473298422401_new.ilbc");
      voiceJson.put("duration", 5002);
      voiceJson.put("size", 9969);
      voiceJson.put("created_at", 1473298424);
      voiceJson.put("updated_at", 3);
      voiceJson.put("set_from", "avn_new3");
      voiceJson.put("status", "move_new3");


      JSONObject object = new JSONObject();

      object.put("location",locationJson);
      object.put("image",imageJson);
      object.put("voice",voiceJson);

      retMyCar = new MyCar(object);
    } catch (JSONException e) {
      // As in getTestMyCar, a JSONException leaves the result null after printing the trace.
      e.printStackTrace();
    }
    return retMyCar;

  }
}
