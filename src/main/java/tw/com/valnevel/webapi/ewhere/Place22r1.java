/*
 * Wraps the version 2.2 place and place-tag endpoints. Each public method checks its arguments,
 * gets a ValnevelOauthClient for one endpoint URL from the shared BaseEWhereWebAPI, fills in form
 * fields and returns the Response from operate(). Every method returns null without sending
 * anything when the client reports it is not available, so callers must handle a null result as
 * well as a Response. The endpoint URLs are built once in the constructor from getBaseUrl(), so
 * the base URL must be settled before this object is created. Write calls use setPost(true), while
 * sync and tagSync use setPost(false) and send paging fields.
 */
package tw.com.valnevel.webapi.ewhere;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import tw.com.valnevel.oauth2.ValnevelOauthClient;
import tw.com.valnevel.util.net.Response;

public class Place22r1 {

    /**
     * Supplies the base URL and a fresh OAuth client for every call.
     */
    private BaseEWhereWebAPI mBaseEWhereWebAPI;
    /**
     * Full endpoint URLs. The two update URLs keep a %d placeholder that update and tagUpdate fill
     * with the id on each call.
     */
    private String URL_CREATE;
    private String URL_UPDATE;
    private String URL_DELETE;
    private String URL_APPLY_TAG;
    private String URL_SYNC;
    private String URL_TAG_CREATE;
    private String URL_TAG_UPDATE;
    private String URL_TAG_DELETE;
    private String URL_TAG_APPLY_PLACE;
    private String URL_TAG_SYNC;

    public Place22r1(BaseEWhereWebAPI aBaseEWhereWebAPI) {
        mBaseEWhereWebAPI = aBaseEWhereWebAPI;
        URL_CREATE = mBaseEWhereWebAPI.getBaseUrl() + "/v2.2/place/create";
        URL_UPDATE = mBaseEWhereWebAPI.getBaseUrl() + "/v2.2/place/%d/update";
        URL_DELETE = mBaseEWhereWebAPI.getBaseUrl() + "/v2.2/place/delete";
        URL_APPLY_TAG = mBaseEWhereWebAPI.getBaseUrl() + "/v2.2/place/apply-tag";
        URL_SYNC = mBaseEWhereWebAPI.getBaseUrl() + "/v2.2/place/sync";
        URL_TAG_CREATE = mBaseEWhereWebAPI.getBaseUrl() + "/v2.2/place/tag/create";
        URL_TAG_UPDATE = mBaseEWhereWebAPI.getBaseUrl() + "/v2.2/place/tag/%d/update";
        URL_TAG_DELETE = mBaseEWhereWebAPI.getBaseUrl() + "/v2.2/place/tag/delete";
        URL_TAG_APPLY_PLACE = mBaseEWhereWebAPI.getBaseUrl() + "/v2.2/place/tag/apply-place";
        URL_TAG_SYNC = mBaseEWhereWebAPI.getBaseUrl() + "/v2.2/place/tag/sync";
    }

    //新增地點
    public Response create(String aName, Double aLat, Double aLng, String aAddress, String aPhone, String aDescription, ArrayList<Long> aTags) {
        // Arguments are checked before any client is created, so bad input throws even when no
        // request could be made. Only null is rejected for the name, so an empty name is sent as
        // is.
        if (aName == null) {
            throw new IllegalArgumentException("name == null");
        }
        // Unboxing happens only after the null check, so a null coordinate throws
        // IllegalArgumentException rather than NullPointerException. Infinite values pass.
        if (aLat == null || Double.isNaN(aLat)) {
            throw new IllegalArgumentException("lat == null or isNaN");
        }
        if (aLng == null || Double.isNaN(aLng)) {
            throw new IllegalArgumentException("lng == null or isNaN");
        }
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_CREATE);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(true);
        aRequest.putValue("name", aName);
        aRequest.putValue("lat", aLat);
        aRequest.putValue("lng", aLng);

        // Optional text fields are left out entirely when null or empty, rather than sent as blank
        // values.
        if (!TextUtils.isEmpty(aPhone)) {
            aRequest.putValue("phone", aPhone);
        }
        if (!TextUtils.isEmpty(aAddress)) {
            aRequest.putValue("address", aAddress);
        }
        if (!TextUtils.isEmpty(aDescription)) {
            aRequest.putValue("description", aDescription);
        }
        // Tags are sent as indexed fields in list order, e.g. [7, 9] becomes tags[0]=7 and
        // tags[1]=9. A null or empty list adds no tags field at all.
        if (aTags != null && aTags.size() > 0) {
            for (int i = 0; i < aTags.size(); i++) {
                aRequest.putValue("tags[" + i + "]", aTags.get(i));
            }
        }
        return aRequest.operate();
    }

    //更新地點
    public Response update(long aPlaceId, String aName, Double aLat, Double aLng, String aAddress, String aPhone, String aDescription, ArrayList<Long> aTags) {
        // Same checks and field layout as create; only the target URL differs.
        if (aName == null) {
            throw new IllegalArgumentException("name == null");
        }
        if (aLat == null || Double.isNaN(aLat)) {
            throw new IllegalArgumentException("lat == null or isNaN");
        }
        if (aLng == null || Double.isNaN(aLng)) {
            throw new IllegalArgumentException("lng == null or isNaN");
        }
        // Locale.ROOT keeps the id in plain ASCII digits whatever the device locale, e.g. id 15
        // gives ".../v2.2/place/15/update".
        String aUrl = String.format(Locale.ROOT, URL_UPDATE, aPlaceId);
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(aUrl);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(true);
        aRequest.putValue("name", aName);
        aRequest.putValue("lat", aLat);
        aRequest.putValue("lng", aLng);

        if (!TextUtils.isEmpty(aPhone)) {
            aRequest.putValue("phone", aPhone);
        }
        if (!TextUtils.isEmpty(aAddress)) {
            aRequest.putValue("address", aAddress);
        }
        if (!TextUtils.isEmpty(aDescription)) {
            aRequest.putValue("description", aDescription);
        }
        if (aTags != null && aTags.size() > 0) {
            for (int i = 0; i < aTags.size(); i++) {
                aRequest.putValue("tags[" + i + "]", aTags.get(i));
            }
        }
        return aRequest.operate();
    }

    //刪除地點 多筆
    public Response delete(ArrayList<Long> aPlaceIds) {
        // The list must not be null. An empty list still sends a POST with no places fields.
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_DELETE);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(true);
        // Ids go out as places[0], places[1], ... in list order.
        for (int i = 0; i < aPlaceIds.size(); i++) {
            aRequest.putValue("places[" + i + "]", aPlaceIds.get(i));
        }
        return aRequest.operate();
    }

    //地點群組 多筆
    public Response applyTag(ArrayList<PlaceSidsWithTagIds> aPlaceWithTag) {
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_APPLY_TAG);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(true);
        for (int i = 0; i < aPlaceWithTag.size(); i++) {
            // Each entry is keyed by its place sid, not by its position in the list.
            long placesSids = aPlaceWithTag.get(i).getPlaceSid();
            ArrayList<Long> userTagIds = aPlaceWithTag.get(i).getTagSidList();
            // An empty tag list still writes places[sid][0] as an empty value, so the place still
            // appears in the request. For example, sid 42 with no tags gives places[42][0]="", and
            // sid 42 with tags [3, 5] gives places[42][0]=3 and places[42][1]=5.
            if (userTagIds.size() == 0) {//列表為空時送出空值
                aRequest.putValue("places[" + placesSids + "][0]", "");
            } else {
                for (int j = 0; j < userTagIds.size(); j++) {
                    aRequest.putValue("places[" + placesSids + "][" + j + "]", userTagIds.get(j));
                }
            }
        }
        return aRequest.operate();
    }

    // 同步地點
    // aUpdatedAt 更新時間
    // aPage 第幾頁
    // aLimit 限制筆數
    public Response sync(long aUpdatedAt, int aPage, int aLimit) {
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_SYNC);
        if (!aRequest.isAvailable()) {
            return null;
        }
        // updated_at is always sent; a page or limit of 0 means that field is left out.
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

    // 新增群組
    public Response tagCreate(String aName) {
        // Only null is rejected; an empty name is sent.
        if (aName == null) {
            throw new IllegalArgumentException("name == null");
        }
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_TAG_CREATE);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(true);
        aRequest.putValue("name", aName);
        return aRequest.operate();
    }

    // 修改群組
    public Response tagUpdate(Long aTagId, String aName) {
        if (aName == null) {
            throw new IllegalArgumentException("name == null");
        }
        // A boxed Long formats through %d the same way as the long id in update.
        String aUrl = String.format(Locale.ROOT, URL_TAG_UPDATE, aTagId);
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(aUrl);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(true);
        aRequest.putValue("name", aName);
        return aRequest.operate();
    }

    // 刪除群組 多筆
    public Response tagDelete(ArrayList<Long> aTagIds) {
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_TAG_DELETE);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(true);
        // Same indexed layout as delete, with tags[i] in list order. The list must not be null.
        for (int i = 0; i < aTagIds.size(); i++) {
            aRequest.putValue("tags[" + i + "]", aTagIds.get(i));
        }
        return aRequest.operate();
    }

    // 群組地點 多筆
    public Response tagApplyPlace(ArrayList<TagIdsWithPlaceSids> aTagWithPlace) {
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_TAG_APPLY_PLACE);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(true);
        for (int i = 0; i < aTagWithPlace.size(); i++) {
            // Mirrors applyTag with the roles swapped: entries are keyed by tag sid and list place
            // sids.
            ArrayList<Long> placesSids = aTagWithPlace.get(i).getPlaceSidList();
            long userTagIds = aTagWithPlace.get(i).getTagSid();
            // An empty place list sends tags[tagSid][0] as an empty value so the tag still
            // appears. For example, tag 4 with places [10, 11] gives tags[4][0]=10 and
            // tags[4][1]=11.
            if (placesSids.size() == 0) {//列表為空時送出空值
                aRequest.putValue("tags[" + userTagIds + "][0]", "");
            } else {
                for (int j = 0; j < placesSids.size(); j++) {
                    aRequest.putValue("tags[" + userTagIds + "][" + j + "]", placesSids.get(j));
                }
            }
        }
        return aRequest.operate();
    }

    // 同步群組
    public Response tagSync(long aUpdatedAt, int aPage, int aLimit) {
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_TAG_SYNC);
        if (!aRequest.isAvailable()) {
            return null;
        }
        // Same paging rules as sync: updated_at is always sent, and page and limit only when
        // non-zero.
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
