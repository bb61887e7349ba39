/*
 * Wraps the version 2.3 place endpoints for creating places and tags, for assigning tags to places
 * in either direction as a JSON body, and for storing and syncing the order of places within tags.
 * Each method gets a ValnevelOauthClient from the shared BaseEWhereWebAPI for one URL fixed in the
 * constructor. It returns null without sending when that client is not available, and otherwise
 * returns the Response from operate().
 */
package tw.com.valnevel.webapi.ewhere;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import tw.com.valnevel.oauth2.ValnevelOauthClient;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.ewhere.parameter.SequenceInterface;

public class Place23r1 {

    private BaseEWhereWebAPI mBaseEWhereWebAPI;
    private String URL_CREATE;
    private String URL_APPLY_TAG;
    private String URL_TAG_CREATE;
    private String URL_TAG_APPLY_PLACE;
    private String URL_APPLY_SEQUENCE;
    private String URL_SEQUENCE_SYNC;

    public Place23r1(BaseEWhereWebAPI aBaseEWhereWebAPI) {
        mBaseEWhereWebAPI = aBaseEWhereWebAPI;
        URL_CREATE = mBaseEWhereWebAPI.getBaseUrl() + "/v2.3/place/create";
        URL_APPLY_TAG = mBaseEWhereWebAPI.getBaseUrl() + "/v2.3/place/apply-tag";
        URL_TAG_CREATE = mBaseEWhereWebAPI.getBaseUrl() + "/v2.3/place/tag/create";
        URL_TAG_APPLY_PLACE = mBaseEWhereWebAPI.getBaseUrl() + "/v2.3/place/tag/apply-place";
        URL_APPLY_SEQUENCE = mBaseEWhereWebAPI.getBaseUrl() + "/v2.3/place/tag/apply-sequence";
        URL_SEQUENCE_SYNC = mBaseEWhereWebAPI.getBaseUrl() + "/v2.3/place/tag/sequence/sync";
    }

    //新增地點
    public Response create(String name, Double lat, Double lng, String address, String phone, String description, ArrayList<Long> tags) {
        // Same checks and form fields as the 2.2 create. The name must be non-null and the
        // coordinates non-null and not NaN. Empty optional fields and an empty tag list are left
        // out.
        if (name == null) {
            throw new IllegalArgumentException("name == null");
        }
        if (lat == null || Double.isNaN(lat)) {
            throw new IllegalArgumentException("lat == null or isNaN");
        }
        if (lng == null || Double.isNaN(lng)) {
            throw new IllegalArgumentException("lng == null or isNaN");
        }
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_CREATE);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(true);
        aRequest.putValue("name", name);
        aRequest.putValue("lat", lat);
        aRequest.putValue("lng", lng);

        if (!TextUtils.isEmpty(phone)) {
            aRequest.putValue("phone", phone);
        }
        if (!TextUtils.isEmpty(address)) {
            aRequest.putValue("address", address);
        }
        if (!TextUtils.isEmpty(description)) {
            aRequest.putValue("description", description);
        }
        if (tags != null && tags.size() > 0) {
            for (int i = 0; i < tags.size(); i++) {
                aRequest.putValue("tags[" + i + "]", tags.get(i));
            }
        }
        return aRequest.operate();
    }

    //新增單一地點群組
    public Response tagCreate(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name == null");
        }
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_TAG_CREATE);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(true);
        aRequest.putValue("name", name);
        return aRequest.operate();
    }

    //地點套用群組 以JSON送出
    public Response applyTag(JSONObject placeWithTag) {
        // The caller builds the whole JSON structure. This method only serializes it with
        // toString() and hands it to putJSON, so the object must not be null and its layout is not
        // checked here.
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_APPLY_TAG);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(true);
        aRequest.putJSON(placeWithTag.toString());
        return aRequest.operate();
    }

    // 群組地點 多筆
    public Response tagApplyPlace(JSONObject tagWithPlace) {
        // Same JSON handling as applyTag, sent to the tag-to-place endpoint instead.
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_TAG_APPLY_PLACE);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(true);
        aRequest.putJSON(tagWithPlace.toString());
        return aRequest.operate();
    }

    // 儲存群組內地點排序
    public Response applySequence(ArrayList<SequenceInterface> sequences) {
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_APPLY_SEQUENCE);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(true);
        // Each entry becomes one field keyed by tag id and then place id, with the sequence as its
        // value, e.g. tag 3, place 42, sequence 1 gives tags[3][42]=1.
        for (int i = 0; i < sequences.size(); i++) {
            SequenceInterface sequence = sequences.get(i);
            aRequest.putValue("tags[" + sequence.getPlaceTagId() + "][" + sequence.getPlaceId() + "]", sequence.getSequence());
        }
        return aRequest.operate();
    }

    // 同步地點群組排序
    public Response sequenceSync(String type, long updatedAt, int page, int limit) {
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_SEQUENCE_SYNC);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(false);
        aRequest.putValue("updated_at", updatedAt);
        // type is tested only for null, so an empty string is still sent. Page and limit are left
        // out when 0, as in the other sync calls.
        if (type != null) {
            aRequest.putValue("type", type);
        }
        if (page != 0) {
            aRequest.putValue("page", page);
        }
        if (limit != 0) {
            aRequest.putValue("limit", limit);
        }
        return aRequest.operate();
    }

}
