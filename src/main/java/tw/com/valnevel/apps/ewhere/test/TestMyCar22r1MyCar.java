/*
 * Service test case that starts EWhereService in setUp and stops it in tearDown. It holds a check
 * that the myCar22 sync call answers with code 200 and a JSON body.
 */
package tw.com.valnevel.apps.ewhere.test;

import android.test.ServiceTestCase;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.net.Response;

public class TestMyCar22r1MyCar extends ServiceTestCase<EWhereService> {

  private EWhereService mEWhereService;
  private static EZLog sLog = EZLog.newInstance(true);

  public TestMyCar22r1MyCar() {
    super(EWhereService.class);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // The started instance is kept in mEWhereService for the test methods.
    startService(null);
    mEWhereService = getService();
  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
    mEWhereService.stopSelf();
  }

  /**
   * Reaches the web API through the service's manager chain. The code is asserted before the body
   * is parsed, so a non-200 reply fails before anything is logged.
   */
  private void testMyCarSync(EWhereService service) {
    Response response = service.getWebAPIManager().getEWhereWebAPI().myCar22().myCarSync();
    assertTrue(response.getCode()==200);
    JSONObject jsonObject = response.getBody2JSONObject();
    sLog.d("myCarSyncTest response json >>> ["+jsonObject+"]");

    assertTrue(jsonObject!=null);
  }



}
