/*
 * Builds the version 2 car endpoints from the API base URL and sends one request per method
 * through a ValnevelOauthClient made for that URL. Each method returns null without sending when
 * the client is not available, and otherwise returns the Response from operate. Sync is sent with
 * setPost(false). Set, unset and update post form values and files taken from a MyCar.
 */
package tw.com.valnevel.webapi.ewhere.findmycar;

import java.io.File;
import java.util.Locale;

import tw.com.valnevel.oauth2.ValnevelOauthClient;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.ewhere.BaseEWhereWebAPI;

public class MyCar20r1 {
    private BaseEWhereWebAPI mEWhereWebAPI20r1;

    public String URL_MYCAR_SYNC;

    public String URL_MYCAR_SET;

    public String URL_MYCAR_UNSET;

    public String URL_MYCAR_UPDATE;

    /**
     * The base URL is read once here, so a later change to the API's base URL does not reach an
     * existing instance.
     */
    public MyCar20r1(BaseEWhereWebAPI api) {
        mEWhereWebAPI20r1 = api;
        URL_MYCAR_SYNC = api.getBaseUrl() + "/v2/mycar";
        URL_MYCAR_SET = api.getBaseUrl() + "/v2/mycar/set";
        URL_MYCAR_UNSET = api.getBaseUrl() + "/v2/mycar/unset";
        // The %d placeholder is filled with the car's serial by updateMyCarInfo.
        URL_MYCAR_UPDATE = api.getBaseUrl() + "/v2/mycar/%d/update";
    }

    /**
     * Fetches the stored car data. It needs no parameters, and the request goes out with
     * setPost(false).
     */
    public Response getMyCarInfo() {
        ValnevelOauthClient client = mEWhereWebAPI20r1.createValnevelOauthClient(URL_MYCAR_SYNC);

        Response response = null;

        if (!client.isAvailable()) {
            return null;
        }

        client.setPost(false);

        response = client.operate();

        return response;

    }

    /**
     * Posts to the unset endpoint with no form values.
     */
    public Response unSetMyCarInfo() {
        ValnevelOauthClient client = mEWhereWebAPI20r1.createValnevelOauthClient(URL_MYCAR_UNSET);

        Response response = null;

        if (!client.isAvailable()) {
            return null;
        }

        client.setPost(true);

        response = client.operate();

        return response;

    }

    /**
     * The serial is always sent. Lat and lng are each sent only when non-null and not NaN, so a
     * location with lat 25.0 and lng NaN sends only "lat"="25.0". A part with no file sends
     * nothing, and voice_duration goes out only together with a voice file.
     */
    public Response setMyCarInfo(MyCar myCar) {

        ValnevelOauthClient client = mEWhereWebAPI20r1.createValnevelOauthClient(URL_MYCAR_SET);

        Response response = null;

        if (!client.isAvailable()) {
            return null;
        }

        client.setPost(true);
        client.putValue("serial", myCar.getSerial());
        if (myCar.getMyCarLocation() != null) {
            if (myCar.getMyCarLocation().getLat() != null && !Double.isNaN(myCar.getMyCarLocation().getLat())) {
                client.putValue("lat", String.valueOf(myCar.getMyCarLocation().getLat()));
            }
            if (myCar.getMyCarLocation().getLng() != null && !Double.isNaN(myCar.getMyCarLocation().getLng())) {
                client.putValue("lng", String.valueOf(myCar.getMyCarLocation().getLng()));
            }

        }
        if (myCar.getMyCarImage() != null) {
            File imageFile = myCar.getMyCarImage().getImageFile();

            if (imageFile != null) {
                client.putFile("image_file", myCar.getMyCarImage().getImageFile());
            }

        }

        if (myCar.getMyCarVoice() != null) {
            File voiceFile = myCar.getMyCarVoice().getVoiceFile();
            if (voiceFile != null) {
                client.putFile("voice_file", myCar.getMyCarVoice().getVoiceFile());
                client.putValue("voice_duration", String.valueOf(myCar.getMyCarVoice().getDuration()));
            }
        }

        response = client.operate();

        return response;
    }

    /**
     * Formats with Locale.ROOT so the serial is written in ASCII digits whatever the default
     * locale; serial 42 gives base + "/v2/mycar/42/update".
     */
    public Response updateMyCarInfo(MyCar myCar) {

        String myCarUpdate = String.format(Locale.ROOT, URL_MYCAR_UPDATE, myCar.getSerial());
        ValnevelOauthClient client = mEWhereWebAPI20r1.createValnevelOauthClient(myCarUpdate);
        Response response = null;

        if (!client.isAvailable()) {
            return null;
        }

        client.setPost(true);
        // When the location is null, both keys are sent with empty strings, whereas setMyCarInfo
        // leaves them out.
        if (myCar.getMyCarLocation() == null) {
            client.putValue("lat", "");
            client.putValue("lng", "");
        } else {
            if (myCar.getMyCarLocation().getLat() != null && !Double.isNaN(myCar.getMyCarLocation().getLat())) {
                client.putValue("lat", String.valueOf(myCar.getMyCarLocation().getLat()));
            }
            if (myCar.getMyCarLocation().getLng() != null && !Double.isNaN(myCar.getMyCarLocation().getLng())) {
                client.putValue("lng", String.valueOf(myCar.getMyCarLocation().getLng()));
            }
        }
        // update image
        if (myCar.getMyCarImage() == null) {
            // A null image sends an empty image_file value. An image object without a file sends
            // no image_file key at all.
            client.putValue("image_file", "");
        } else {
            File imageFile = myCar.getMyCarImage().getImageFile();
            if (imageFile != null) {
                client.putFile("image_file", myCar.getMyCarImage().getImageFile());
            }
        }
        // update voice
        if (myCar.getMyCarVoice() == null) {
            // A null voice sends empty voice_file and voice_duration. A voice object without a
            // file sends neither key.
            client.putValue("voice_file", "");
            client.putValue("voice_duration", "");
        } else {
            File voiceFile = myCar.getMyCarVoice().getVoiceFile();
            if (voiceFile != null) {
                client.putFile("voice_file", myCar.getMyCarVoice().getVoiceFile());
                client.putValue("voice_duration", String.valueOf(myCar.getMyCarVoice().getDuration()));
            }
        }

        response = client.operate();

        return response;
    }

}
