/*
 * Version 2.2 car endpoints: a sync request sent with setPost(false), and a set request that posts
 * any of location, voice and image under bracketed keys such as location[lat]. Both return null
 * without sending when the client is not available.
 */
package tw.com.valnevel.webapi.ewhere.findmycar;

import tw.com.valnevel.oauth2.ValnevelOauthClient;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.ewhere.BaseEWhereWebAPI;

public class MyCar22r1 {
    private BaseEWhereWebAPI mEWhereWebAPI20r1;

    public String URL_MYCAR_SET;
    public String URL_MYCAR;

    public MyCar22r1(BaseEWhereWebAPI api) {
        mEWhereWebAPI20r1 = api;
        URL_MYCAR_SET = api.getBaseUrl() + "/v2.2/mycar/set";
        URL_MYCAR = api.getBaseUrl() + "/v2.2/mycar";
    }

    public Response myCarSync() {
        ValnevelOauthClient client = mEWhereWebAPI20r1.createValnevelOauthClient(URL_MYCAR);
        Response response = null;

        if (!client.isAvailable()) {
            return null;
        }

        client.setPost(false);

        response = client.operate();

        return response;
    }

    /**
     * Throws NullPointerException before any client is made when all three arguments are null.
     */
    public Response myCarSet(MyCarLocation myCarLocation, MyCarVoice myCarVoice, MyCarImage myCarImage) {

        if (myCarLocation == null && myCarVoice == null && myCarImage == null) {
            throw new NullPointerException("Call myCar set, must be send one type data!!");
        }

        ValnevelOauthClient client = mEWhereWebAPI20r1.createValnevelOauthClient(URL_MYCAR_SET);
        Response response = null;

        if (!client.isAvailable()) {
            return null;
        }

        client.setPost(true);
        // Each part is sent only when its client-created time is above 0; a non-null part with 0
        // is left out. Lat and lng are unboxed here, so both must be non-null whenever the
        // location is sent.
        if (myCarLocation != null && myCarLocation.getClientCreatedAt() > 0) {
            client.putValue("location[client_created_at]", myCarLocation.getClientCreatedAt());
            client.putValue("location[lat]", myCarLocation.getLat().doubleValue());
            client.putValue("location[lng]", myCarLocation.getLng().doubleValue());
        }
        if (myCarVoice != null && myCarVoice.getClientCreatedAt() > 0) {
            client.putValue("voice[client_created_at]", myCarVoice.getClientCreatedAt());
            // Duration is sent as a long here, unlike the string form MyCar20r1 uses.
            client.putFile("voice[file]", myCarVoice.getVoiceFile());
            client.putValue("voice[duration]", myCarVoice.getDuration());
        }
        if (myCarImage != null && myCarImage.getClientCreatedAt() > 0) {
            client.putValue("image[client_created_at]", myCarImage.getClientCreatedAt());
            client.putFile("image[file]", myCarImage.getImageFile());
        }

        response = client.operate();
        return response;
    }

}
