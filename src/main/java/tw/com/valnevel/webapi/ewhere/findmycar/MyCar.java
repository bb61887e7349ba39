/*
 * Holds one car record: a serial plus optional location, image and voice parts, filled from JSON
 * or through the setters. MyCar20r1 reads it to build its requests.
 */
package tw.com.valnevel.webapi.ewhere.findmycar;

import com.google.gson.Gson;

import org.json.JSONObject;

public class MyCar {
    /**
     * setMyCarInfo sends this as "serial", and updateMyCarInfo puts it into the URL path.
     */
    public long mSerial;

    public MyCarImage mMyCarImage;

    public MyCarVoice mMyCarVoice;

    public MyCarLocation mMyCarLocation;

    public MyCar() {
    }

    /**
     * A part is parsed with Gson only when its key holds a JSON object; a missing key leaves that
     * part null. The serial is not read here, so it stays 0 until setSerial is called.
     */
    public MyCar(JSONObject jsonObject) {
        Gson gson = new Gson();
        if (jsonObject.optJSONObject("location") != null){
            mMyCarLocation = gson.fromJson(jsonObject.optJSONObject("location")
                    .toString(), MyCarLocation.class);
        }
        if (jsonObject.optJSONObject("image") != null) {
            mMyCarImage = gson.fromJson(jsonObject.optJSONObject("image")
                    .toString(), MyCarImage.class);
        }
        if (jsonObject.optJSONObject("voice") != null) {
            mMyCarVoice = gson.fromJson(jsonObject.optJSONObject("voice")
                    .toString(), MyCarVoice.class);
        }
    }

    public void setSerial(long serial) {
        mSerial = serial;
    }

    public long getSerial() {
        return mSerial;
    }

    public MyCarImage getMyCarImage() {
        return mMyCarImage;
    }

    public void setMyCarImage(MyCarImage image) {
        mMyCarImage = image;
    }

    public MyCarLocation getMyCarLocation() {
        return mMyCarLocation;
    }

    public void setMyCarLocation(MyCarLocation location) {
        mMyCarLocation = location;
    }

    public MyCarVoice getMyCarVoice() {
        return mMyCarVoice;
    }

    public void setMyCarVoice(MyCarVoice voice) {
        mMyCarVoice = voice;
    }

}
