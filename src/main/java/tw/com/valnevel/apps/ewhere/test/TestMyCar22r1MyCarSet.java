/*
 * Service test that starts EWhereService in setUp and sends a MyCarImage through the myCar22 set
 * call, expecting code 200 and a JSON body. Builders for a location, a voice and an image produce
 * test payloads. testMyCarSet uses only the image one.
 */
package tw.com.valnevel.apps.ewhere.test;

import android.os.Environment;
import android.test.ServiceTestCase;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarImage;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarLocation;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarVoice;

public class TestMyCar22r1MyCarSet extends ServiceTestCase<EWhereService> {

  private EWhereService mEWhereService;
  private static EZLog sLog = EZLog.newInstance(true);

  public TestMyCar22r1MyCarSet() {
    super(EWhereService.class);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    startService(null);
    mEWhereService = getService();
  }

  @Override
  protected void tearDown() throws Exception {
    // Fetches the service again from the test case and stops it before the base tearDown runs.
    EWhereService eWhereService = getService();
    eWhereService.stopSelf();
    super.tearDown();
  }

  public void testMyCarSet(){
    MyCarImage myCarImage = getTestImage();
    // Passes null for the first two arguments and the test image as the third.
    Response response = mEWhereService.getWebAPIManager().getEWhereWebAPI().myCar22().myCarSet(null, null, myCarImage);
    assertTrue(response.getCode()==200);
    JSONObject jsonObject = response.getBody2JSONObject();
    sLog.d("myCarSetTest response json >>> ["+jsonObject+"]");
    assertTrue(jsonObject!=null);
  }



  /**
   * Fixed coordinates, stamped with the current time in milliseconds.
   */
  private MyCarLocation getTestLocation() {
    MyCarLocation myCarLocation = new MyCarLocation();
    myCarLocation.setClientCreatedAt(System.currentTimeMillis());
    myCarLocation.setLat(24.111111);
    myCarLocation.setLng(120.222222);
    return myCarLocation;
  }

  private MyCarVoice getTestVoice() {
    // The voice file sits at the root of external storage. createNewFile makes an empty file only
    // if none exists, and an IOException is printed while the same File object is still attached
    // below.
    File file = new File(Environment.getExternalStorageDirectory()+File.separator+"test.ilbc");
    try {
      file.createNewFile();
    } catch (IOException e) {
      e.printStackTrace();
    }
    MyCarVoice myCarVoice = new MyCarVoice();
    myCarVoice.setClientCreatedAt(System.currentTimeMillis());
    myCarVoice.setVoiceFile(file);
    // Duration value of 3456, passed as is to setDuration.
    myCarVoice.setDuration(3456);
    return myCarVoice;
  }

   private MyCarImage getTestImage() {
    // The image path is under the Pictures directory of external storage. It is not created or
    // checked here, so the request sends whatever exists at that path.
    File file = new File(Environment.getExternalStorageDirectory()+File.separator+ Environment.DIRECTORY_PICTURES+File.separator+"test.png");
    long createdAt = System.currentTimeMillis();
    sLog.d("getTestImage createdAt  ["+createdAt+"]");
    sLog.d("getTestImage file  ["+file+"]");
    MyCarImage myCarImage = new MyCarImage();
    myCarImage.setClientCreatedAt(createdAt);
     myCarImage.setImageFile(file);
    return myCarImage;
  }

}
