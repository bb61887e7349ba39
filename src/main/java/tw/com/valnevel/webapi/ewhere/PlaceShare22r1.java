/*
 * Wraps the version 2.2 place-sharing endpoints: sending a share, and deleting, marking read and
 * syncing the shares a user has sent or received. Each method gets a ValnevelOauthClient from the
 * shared BaseEWhereWebAPI for a URL fixed in the constructor. It returns null without sending when
 * that client is not available, and otherwise returns the Response from operate(). Lists of share
 * ids go out as indexed shares[i] fields. The sync calls always send updated_at and add page and
 * limit only when non-zero.
 */
package tw.com.valnevel.webapi.ewhere;

import android.text.TextUtils;

import java.util.ArrayList;

import tw.com.valnevel.oauth2.ValnevelOauthClient;
import tw.com.valnevel.util.net.Response;

public class PlaceShare22r1 {

    private BaseEWhereWebAPI mBaseEWhereWebAPI;

    /**
     * URL is the endpoint that creates a share; the others split into the sent and received
     * groups.
     */
    private String URL;
    private String URL_SENT_DELETE;
    private String URL_SENT_SYNC;
    private String URL_RECEIVED_READ;
    private String URL_RECEIVED_DELETE;
    private String URL_RECEIVED_SYNC;

    public PlaceShare22r1(BaseEWhereWebAPI aBaseEWhereWebAPI) {
        mBaseEWhereWebAPI = aBaseEWhereWebAPI;
        URL = mBaseEWhereWebAPI.getBaseUrl() + "/v2.2/place/share";
        URL_SENT_DELETE = mBaseEWhereWebAPI.getBaseUrl() + "/v2.2/place/share/sent/delete";//已發出
        URL_SENT_SYNC = mBaseEWhereWebAPI.getBaseUrl() + "/v2.2/place/share/sent/sync";//已發出
        URL_RECEIVED_READ = mBaseEWhereWebAPI.getBaseUrl() + "/v2.2/place/share/received/read";//已接收
        URL_RECEIVED_DELETE = mBaseEWhereWebAPI.getBaseUrl() + "/v2.2/place/share/received/delete";//已接收
        URL_RECEIVED_SYNC = mBaseEWhereWebAPI.getBaseUrl() + "/v2.2/place/share/received/sync";//已接收
    }

    //地點分享
    public Response share(ArrayList<Long> aReceiverIds, ArrayList<String> aReceiverMails, ArrayList<Long> aPlaceIds,
                          ArrayList<PlaceData> aPlaces, String aSubject, String aMessage) {
        // All four lists must be non-null. An empty list simply adds no fields of that kind.
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(true);

        // Emails and receiver ids are numbered separately from 0, e.g. two emails and one id give
        // receiver_emails[0], receiver_emails[1] and receiver_ids[0].
        for (int i = 0; i < aReceiverMails.size(); i++) {
            aRequest.putValue("receiver_emails[" + i + "]", aReceiverMails.get(i).toString());
        }
        for (int i = 0; i < aReceiverIds.size(); i++) {
            // The id is parsed back through Integer.valueOf, so each receiver id must fit in an
            // int or a NumberFormatException is thrown. The result is sent as a decimal string.
            aRequest.putValue("receiver_ids[" + i + "]", String.valueOf(Integer.valueOf(aReceiverIds.get(i).toString())));
        }
        for (int i = 0; i < aPlaceIds.size(); i++) {
            aRequest.putValue("place_ids[" + i + "]", aPlaceIds.get(i));
        }
        // Places can be shared by existing id through place_ids, or inline as full records through
        // places[i][...]. Both kinds can go in the same request.
        for (int i = 0; i < aPlaces.size(); i++) {
            PlaceData aPlaceData = aPlaces.get(i);
            Double aLat = aPlaceData.lat;
            Double aLng = aPlaceData.lng;
            String aName = aPlaceData.name;
            // These checks run inside the loop, so a bad place throws after earlier fields were
            // already added. That request is then never sent.
            if (aLat == null || Double.isNaN(aLat)) {
                throw new IllegalArgumentException("lat == null or isNaN");
            }
            if (aLng == null || Double.isNaN(aLng)) {
                throw new IllegalArgumentException("lng == null or isNaN");
            }
            if (aName == null) {
                throw new IllegalArgumentException("name == null");
            }
            // Every inline field is sent for each place, e.g. the first place gives
            // places[0][name], places[0][phone], and so on through places[0][description]. Unlike
            // the place create calls, no field is left out.
            aRequest.putValue("places[" + i + "][name]", String.valueOf(aPlaceData.name));
            aRequest.putValue("places[" + i + "][phone]", String.valueOf(aPlaceData.phone));
            aRequest.putValue("places[" + i + "][address]", String.valueOf(aPlaceData.address));
            aRequest.putValue("places[" + i + "][lat]", String.valueOf(aPlaceData.lat));
            aRequest.putValue("places[" + i + "][lng]", String.valueOf(aPlaceData.lng));
            aRequest.putValue("places[" + i + "][description]", String.valueOf(aPlaceData.description));
        }
        // Subject and message are left out when null or empty.
        if (!TextUtils.isEmpty(aSubject)) {
            aRequest.putValue("subject", aSubject);
        }
        if (!TextUtils.isEmpty(aMessage)) {
            aRequest.putValue("message", aMessage);
        }

        return aRequest.operate();
    }

    //刪除已發出 多筆
    public Response sentDelete(ArrayList<Long> aShareId) {
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_SENT_DELETE);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(true);
        // Share ids go out as shares[0], shares[1], ... in list order. The list must not be null.
        for (int i = 0; i < aShareId.size(); i++) {
            aRequest.putValue("shares[" + i + "]", aShareId.get(i));
        }
        return aRequest.operate();
    }

    // 同步已發出
    // aUpdatedAt 更新時間
    // aPage 第幾頁
    // aLimit 限制筆數
    public Response sentSync(long aUpdatedAt, int aPage, int aLimit) {
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_SENT_SYNC);
        if (!aRequest.isAvailable()) {
            return null;
        }
        // updated_at is always sent; a page or limit of 0 leaves that field out.
        aRequest.setPost(false);
        aRequest.putValue("updated_at", aUpdatedAt);
        if (aPage != 0) {
            aRequest.putValue("page", aPage);
        }
        if (aLimit != 0) {
            aRequest.putValue("limit", aLimit);
        }
        return aRequest.operate();
    }

    //已接收更新成read多筆
    public Response receivedRead(ArrayList<Long> aShareId) {
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_RECEIVED_READ);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(true);
        // Same request shape as sentDelete and receivedDelete; only the endpoint differs.
        for (int i = 0; i < aShareId.size(); i++) {
            aRequest.putValue("shares[" + i + "]", aShareId.get(i));
        }
        return aRequest.operate();
    }

    //刪除已接收 多筆
    public Response receivedDelete(ArrayList<Long> aShareId) {
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_RECEIVED_DELETE);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(true);
        for (int i = 0; i < aShareId.size(); i++) {
            aRequest.putValue("shares[" + i + "]", aShareId.get(i));
        }
        return aRequest.operate();
    }

    // 同步已接收
    // aUpdatedAt 更新時間
    // aPage 第幾頁
    // aLimit 限制筆數
    public Response receivedSync(long aUpdatedAt, int aPage, int aLimit) {
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_RECEIVED_SYNC);
        if (!aRequest.isAvailable()) {
            return null;
        }
        // Same paging rules as sentSync, against the received endpoint.
        aRequest.setPost(false);
        aRequest.putValue("updated_at", aUpdatedAt);
        if (aPage != 0) {
            aRequest.putValue("page", aPage);
        }
        if (aLimit != 0) {
            aRequest.putValue("limit", aLimit);
        }
        return aRequest.operate();
    }
}
