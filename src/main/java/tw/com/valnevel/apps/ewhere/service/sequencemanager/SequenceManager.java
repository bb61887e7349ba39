/*
 * Keeps the ordering values ("sequence") of places and tags in step between the local store,
 * reached through EWhereService's DB store manager, and the web API. Read methods wrap store rows
 * in PlaceItem or TagItem, while write methods call the web API first and copy the returned ids
 * and sequence values into the store only after an HTTP 200 response. Midpoint, collision and
 * overflow arithmetic is delegated to one DichotomyTools whose difference is set in the
 * constructor, and the reorder helpers hand out evenly spaced values from that same difference.
 * Sequence rows are addressed as (tag sid, place sid): tag sid 0 holds a place's position in the
 * all-places list, and place sid 0 holds a tag's own position.
 */
package tw.com.valnevel.apps.ewhere.service.sequencemanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.Constants;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.dichotomy.DichotomyInterface;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.dichotomy.DichotomyTools;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.dichotomy.PlaceItem;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.dichotomy.TagItem;
import tw.com.valnevel.contentprovider.ewhere.EWhereStoreInterface;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.ewhere.parameter.SequenceInterface;

/**
 * sequence 管理者負責對於排序進行操作
 *
 */
public class SequenceManager {


    private static EZLog sLog = EZLog.newInstance(true);

    /**
     * Used only to show the toasts in createTag.
     */
    private Context mApplicationContext;
    /**
     * The single route to the store, the web API and the current user sid; every persistence and
     * network call goes through it.
     */
    private EWhereService mEWhereService;
    /**
     * Owns all sequence arithmetic; calculate, collision and reorder results depend on the
     * difference configured in the constructor.
     */
    private DichotomyTools mDichotomyTools;

    /**
     * 新標籤排序優先排序方式 Comparator
     */

    private NewTagPlacesPriorityComparator mNewTagPlacesPriorityComparator = new NewTagPlacesPriorityComparator();

    /**
     * The difference is set before any other call can reach mDichotomyTools, so every value it
     * computes and every reorder below uses Constants.SEQUENCE_DIFFERENCE as its spacing.
     */
    public SequenceManager(EWhereService ewhereService, Context applicationContext) {
        this.mApplicationContext = applicationContext;
        this.mEWhereService = ewhereService;
        this.mDichotomyTools = new DichotomyTools();
        mDichotomyTools.setDifference(Constants.SEQUENCE_DIFFERENCE);
    }

    /**
     * The comparator has no fields, so callers share this one instance, as
     * getNewTagPlacesWithCreatePriority does.
     */
    public NewTagPlacesPriorityComparator getNewTagPlacesPriorityComparator(){
        return mNewTagPlacesPriorityComparator;
    }

    /**
     * 套用景點排序
     *
     * @param places
     * @return
     */

    public int applyAllPlacesSequence(ArrayList<DichotomyInterface> places) {

        // Each item supplies its own sequence row as JSON through getSeuqnceJSONObject. The store
        // decides from that JSON which row it creates or updates, and this method passes its int
        // result back unchanged.
        ArrayList<JSONObject> placesSequences = new ArrayList<>();
        for (int i = 0; i < places.size(); i++) {
            DichotomyInterface place = places.get(i);

            placesSequences.add(place.getSeuqnceJSONObject());
        }

        return this.mEWhereService.getDBStoreManager().getEWhereStore().createOrUpdateSequences(placesSequences);
    }

    /**
     * 套用 標籤排序
     *
     * @param tags
     * @return
     */

    public int applyAllTagSequence(ArrayList<DichotomyInterface> tags) {
        // Same flow as applyAllPlacesSequence: one JSON row per tag, written in a single
        // createOrUpdateSequences call.
        ArrayList<JSONObject> tagsSequences = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            DichotomyInterface tag = tags.get(i);
            tagsSequences.add(tag.getSeuqnceJSONObject());
        }

        return this.mEWhereService.getDBStoreManager().getEWhereStore().createOrUpdateSequences(tagsSequences);
    }

    /**
     * 套用 地點排序
     *
     * @param tagSid
     * @param places
     */


    public int applyTagsPlacesSequence(long tagSid, ArrayList<DichotomyInterface> places) {
        // Rows are collected in list order and written in one store call. Which (tag, place) row
        // each one updates comes from the item's own JSON, not from this method.
        ArrayList<JSONObject> placesSequences = new ArrayList<>();
        for (int i = 0; i < places.size(); i++) {
            DichotomyInterface place = places.get(i);
            placesSequences.add(place.getSeuqnceJSONObject());
        }

        return this.mEWhereService.getDBStoreManager().getEWhereStore().createOrUpdateSequences(placesSequences);

    }


    /**
     * PlaceItemAry 轉換  DichotomyInterface Array
     *
     * @param source
     * @return
     */

    private ArrayList<DichotomyInterface> placeItemAryToDichotomyInterfaceAry(ArrayList<PlaceItem> source) {
        // Builds a new list that holds the same element references, so any change DichotomyTools
        // makes to an item's fields is visible through the caller's PlaceItem objects.
        ArrayList<DichotomyInterface> inputAry = new ArrayList<>();
        for (PlaceItem srouceData : source) {
            inputAry.add(srouceData);
        }
        return inputAry;
    }

    /**
     * DichotomyInterface轉換  PlaceItemAry Array
     *
     * @param source
     * @return
     */

    private ArrayList<PlaceItem> dichotomyInterfaceAryToPlaceItemAry(ArrayList<DichotomyInterface> source) {
        // Every element is cast back to PlaceItem. A list holding any other DichotomyInterface
        // type throws ClassCastException.
        ArrayList<PlaceItem> outputAry = new ArrayList<>();
        for (DichotomyInterface srouceData : source) {
            outputAry.add((PlaceItem) srouceData);
        }
        return outputAry;
    }

    /**
     * TagItem 轉換  DichotomyInterface Array
     *
     * @param source
     * @return
     */

    private ArrayList<DichotomyInterface> tagItemAryToDichotomyInterfaceAry(ArrayList<TagItem> source) {
        // Widening copy for tags; the elements are shared, not cloned.
        ArrayList<DichotomyInterface> inputAry = new ArrayList<>();
        for (TagItem srouceData : source) {
            inputAry.add(srouceData);
        }
        return inputAry;
    }

    /**
     * Casts each element back to TagItem and throws ClassCastException if any element is not one.
     */
    private ArrayList<TagItem> dichotomyInterfaceAryToTagItemAry(ArrayList<DichotomyInterface> source) {
        ArrayList<TagItem> outputAry = new ArrayList<>();
        for (DichotomyInterface srouceData : source) {
            outputAry.add((TagItem) srouceData);
        }
        return outputAry;

    }

    /**
     * 地點二分法排序 處理 重複值 與 差異值不夠的問題
     *
     * @param source
     * @param startIndex 起始索引值 . (包含在計算範圍內)
     * @return
     */

    public ArrayList<PlaceItem> dichotomyCollisionPlaces(ArrayList<PlaceItem> source, int startIndex) {
        // Wraps the list, lets DichotomyTools resolve duplicate or too-close values from
        // startIndex onward (inclusive), then casts the result back to PlaceItem.
        return dichotomyInterfaceAryToPlaceItemAry(dichotomyCollisions(placeItemAryToDichotomyInterfaceAry(source), startIndex));
    }

    /**
     * 標籤二分法排序  處理 重複值 與 差異值不夠的問題
     *
     * @param source
     * @param startIndex 起始索引值 . (包含在計算範圍內)
     * @return
     */
    public ArrayList<TagItem> dichotomyCollisionTag(ArrayList<TagItem> source, int startIndex) {
        // Tag version of dichotomyCollisionPlaces. The returned list must hold only TagItem
        // objects, or the cast back throws.
        return dichotomyInterfaceAryToTagItemAry(dichotomyCollisions(tagItemAryToDichotomyInterfaceAry(source), startIndex));
    }

    /**
     * @param source     排序資料來源
     * @param startIndex 起始索引值 .
     * @return
     */
    private ArrayList<DichotomyInterface> dichotomyCollisions(ArrayList<DichotomyInterface> source, int startIndex) {
        // Both typed collision entry points meet here, so both use the same configured difference.
        return mDichotomyTools.dichotomyCollision(source, startIndex);
    }

    /**
     * 景點排序 計算二分法排序值
     *
     * @param index 計算與左或又年計算之目標索引值
     * @param datas 排序來源資料
     * @return
     */
    public long calculatePlcesDichotomyValue(long index, ArrayList<PlaceItem> datas) {
        // Computes a value for the slot at index from its neighbours in datas. The arithmetic is
        // entirely inside DichotomyTools.
        return calculateDichotomyValue(index, placeItemAryToDichotomyInterfaceAry(datas));
    }

    /**
     * 標籤排序 計算二分法排序值
     *
     * @param index 計算與左或又年計算之目標索引值
     * @param datas 排序來源資料
     * @return
     */
    public long calculateTagsDichotomyValue(long index, ArrayList<TagItem> datas) {
        return calculateDichotomyValue(index, tagItemAryToDichotomyInterfaceAry(datas));
    }

    /**
     * 基礎計算二分法方式
     *
     * @param index 計算與左或又年計算之目標索引值
     * @param datas 排序來源資料
     * @return
     */

    private long calculateDichotomyValue(long index, ArrayList<DichotomyInterface> datas) {
        // The shared core of calculatePlcesDichotomyValue and calculateTagsDichotomyValue.
        return mDichotomyTools.calculateDichotomyValue(index, datas);
    }

    /**
     * Delegates the overflow test to the same DichotomyTools instance, so it uses the same limits
     * as the value calculation.
     */
    private boolean isOverFlow(long value) {
        return mDichotomyTools.isOverFlow(value);
    }

    /**
     * 景點排序資料 重新排列.
     *
     * @param datas
     * @return
     */
    public ArrayList<PlaceItem> reOrderPlaceItemsData(ArrayList<PlaceItem> datas) {

        //最大值 :以 mDichotomyTools.getDifference() 為差值 並從最高項降低差值

        long sequenceTmp = datas.size();
        for (PlaceItem item : datas) {
            // Values fall with list position. With three items and difference D, the first gets
            // 3D, the second 2D and the last D, so the last item never gets 0 and a larger value
            // means an earlier place in the list. Items are changed in place, and the same list is
            // returned.
            item.setSequenceValue(mDichotomyTools.getDifference() * sequenceTmp);

            sequenceTmp--;
        }

        return datas;

    }


    /**
     * 標籤排序資料 重新排列.
     *
     * @param datas
     * @return
     */
    public ArrayList<TagItem> reOrderTagItemsData(ArrayList<TagItem> datas) {
        //最大值 :以 mDichotomyTools.getDifference() 為差值 並從最高項降低差值

        long sequenceTmp = datas.size();

        // Same spacing as for places: for n tags the first gets n times the difference and the
        // last gets exactly the difference.
        for (TagItem item : datas) {
            item.setSequenceValue(mDichotomyTools.getDifference() * sequenceTmp);
            sequenceTmp--;
        }

        return datas;
    }

    /**
     * 暫爭強制重新排序 從最大 依等距依差排序
     *
     * @param datas
     * @return
     */
    private ArrayList<DichotomyInterface> reOrderSequenceDatas(ArrayList<DichotomyInterface> datas) {

        // Generic form of the two reorder methods above, with the same numbers: size times
        // difference down to one difference.
        long sequenceTmp = datas.size();
        for (DichotomyInterface item : datas) {
            item.setSequenceValue(mDichotomyTools.getDifference() * sequenceTmp);
            sequenceTmp--;
        }

        return datas;
    }



    /**
     * 透過資料庫載入 所有地點
     *
     * @return
     */
    public <T extends DichotomyInterface> ArrayList<T> getPlaces() {
        // The store is cast to EWhereStoreInterface to reach getPlaces.
        EWhereStoreInterface store = (EWhereStoreInterface) this.mEWhereService.getDBStoreManager()
                .getEWhereStore();

        // Each element is built as a PlaceItem whatever T is. T is erased, so the cast is
        // unchecked, and a caller must pick a T that PlaceItem satisfies or it meets a
        // ClassCastException when it reads an element.
        JSONArray ary = store.getPlaces();
        ArrayList<T> result = new ArrayList<T>();


        // A JSONException stops the loop, and the items built before it are still returned.
        try {
            for (int i = 0; i < ary.length(); i++) {
                result.add((T) new PlaceItem(ary.getJSONObject(i)));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 透過資料庫取得所有TAG
     *
     * @param <T>
     * @return
     */

    public <T extends DichotomyInterface> ArrayList<T> getTags() {
        EWhereStoreInterface store = (EWhereStoreInterface) this.mEWhereService.getDBStoreManager()
                .getEWhereStore();

        // Tag version of getPlaces: every element is a TagItem, with the same unchecked cast to T.
        JSONArray ary = store.getTags();
        ArrayList<T> result = new ArrayList<T>();


        // On a bad row, the tags parsed so far are returned.
        try {
            for (int i = 0; i < ary.length(); i++) {
                result.add((T) new TagItem(ary.getJSONObject(i)));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;

    }


    /**
     * 透過tag sid 取得 tag 所設定之排序資料
     *
     * @param <T>
     * @param usertagSid
     * @return
     */
    public <T extends DichotomyInterface> ArrayList<T> getPlacesByTagSids(long usertagSid) {
        EWhereStoreInterface store = (EWhereStoreInterface) this.mEWhereService.getDBStoreManager()
                .getEWhereStore();

        // The store takes an array of tag sids; only the one sid is passed. That sid is also given
        // to every PlaceItem, so each item carries the tag it was loaded under.
        JSONArray ary = store.getPlacesByTagSids(new long[]{usertagSid});
        ArrayList<T> result = new ArrayList<T>();


        // A parse failure returns only the places read before it.
        try {
            for (int i = 0; i < ary.length(); i++) {
                result.add((T) new PlaceItem(usertagSid, ary.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;

    }


    /**
     * Keyword places, whose SID field equals Constants.PLACE_SID_KEYWORD, are stored locally only;
     * all other places are first created on the server. The int from createOrUpdatePlace is
     * returned, or 0 if anything throws.
     */
    public int createPlace(JSONObject place) {

        sLog.d("createPlace==>" + place);

        // Stays 0 unless the store call at the end completes.
        int placeCid = 0;

        boolean isKeyword = false;
        EWhereStoreInterface store = (EWhereStoreInterface) this.mEWhereService.getDBStoreManager()
                .getEWhereStore();

        try {

            // A missing or null SID leaves isKeyword false, so the place goes to the server. A SID
            // that getInt cannot read throws, is caught here, and also leaves it false.
            if (!place.isNull(store.getPlaceSchema().SID.getName())) {
                if (place.getInt(store.getPlaceSchema().SID.getName()) == Constants.PLACE_SID_KEYWORD) {
                    isKeyword = true;
                } else {
                    isKeyword = false;
                }
            }

        } catch (JSONException t) {
            t.printStackTrace();
        }


        JSONObject result = null;

        try {
            // Read before the branch but used only by the keyword path, to attach the owner.
            long userSid = this.mEWhereService.getCurrentUserSid();

            if (!isKeyword) {

                // optString gives "" and optDouble gives NaN for missing keys, so absent fields
                // are still sent rather than failing.
                String name = place.optString("name");
                double lat = place.optDouble("lat");
                double lng = place.optDouble("lng");
                String phone = place.optString("phone");
                String address = place.optString("address");
                String description = place.optString("description");


                ArrayList<Long> tags = new ArrayList<>();
                // Only each tag object's "id" is sent; optLong makes a missing id 0.
                if (place.has("tags")) {
                    JSONArray tempTags = place.optJSONArray("tags");

                    for (int i = 0; i < tempTags.length(); i++) {
                        JSONObject obj = tempTags.getJSONObject(i);
                        tags.add(obj.optLong("id"));
                    }
                }

                Response response = this.mEWhereService.getWebAPIManager().getEWhereWebAPI().place23().create(name, lat, lng, address, phone, description, tags);

                sLog.d("into createPlace, response==>" + response);
                // Only a 200 response fills result.
                if (response != null && response.getCode() == 200) {
                    result = response.getBody2JSONObject().getJSONObject("place");
                    long sid = result.getLong("id");
                    long created_at = result.getLong("created_at");

                    // The server's id is moved to "sid" and the local "id" is set to 0 before
                    // storing, and created_at is also used as updated_at.
                    result.put("sid", sid);
                    result.put("id", 0);
                    result.put("updated_at", created_at);
                    // Writes the new place's all-places position under tag sid 0, using the
                    // sequence the server assigned, with updated_at 0.
                    this.mEWhereService.getDBStoreManager().getEWhereStore().createOrUpdateSequence(0, sid, result.getLong("sequence"), 0);
                }
            } else {
                // The caller's JSON object itself is stored, after a "user" object holding the
                // current user sid is added to it.
                result = place;
                JSONObject json = new JSONObject();
                json.put("id", userSid);
                result.put("user", json);
            }
            placeCid = this.mEWhereService.getDBStoreManager().getEWhereStore().createOrUpdatePlace(result);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return placeCid;

    }


    /**
     * 新增Tag
     *
     * @param name
     * @return
     */
    public JSONObject createTag(String name) {
        // Returns null when the name already exists, when the request fails, or when reading the
        // response throws before json is set.
        JSONObject json = null;
        // A duplicate name only shows a toast; no request is sent.
        if (this.mEWhereService.getUserTagExist(name)) {
            ToolUtils.makeTextToast(mApplicationContext, R.string.tag_has_existed);
        } else {
            Response response = this.mEWhereService.getWebAPIManager().getEWhereWebAPI().place23().tagCreate(name);

            sLog.d("into usetTagCreate, response==>" + response);
            if (response != null && response.getCode() == 200) {
                try {
                    json = response.getBody2JSONObject().getJSONObject("tag");
                    // The tag row is stored before its sequence row. The sequence row uses place
                    // sid 0, which holds the tag's own position in the tag list.
                    this.mEWhereService.getDBStoreManager().getEWhereStore().createOrUpdateTag(json);

                    long tagSid = json.getLong("id");
                    this.mEWhereService.getDBStoreManager().getEWhereStore().createOrUpdateSequence(tagSid, 0, json.getLong("sequence"), 0);
                    ToolUtils.makeTextToast(mApplicationContext, R.string.tag_added);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null or non-200 response shows the connectivity toast and leaves json null.
                ToolUtils.makeTextToast(mApplicationContext, R.string.please_check_your_internet_connection_or_retry_later);
            }
        }

        return json;
    }


    /**
     * 刪除地點設定
     *
     * @param places 如果有keyword地點物件 直接刪除地點資料表資料 其他地點資料以地點SID為單位刪除標籤地點對應表
     * @return
     */

    public boolean deletePlaces(ArrayList<JSONObject> places) {

        sLog.d("deletePlaces==>" + places);

        // true only when nothing needed the server, or when the server delete returned 200.
        boolean success = false;
        ArrayList<Long> ids = new ArrayList<>();
        EWhereStoreInterface store = (EWhereStoreInterface) this.mEWhereService.getDBStoreManager()
                .getEWhereStore();

        // Keyword entries are deleted locally by cid straight away, before any network call, and
        // are not collected. Every other entry adds its SID to ids. An entry missing a needed
        // field is logged and skipped.
        for (JSONObject json : places) {
            try {
                int sid = json.getInt(store.getPlaceSchema().SID.getName());
                if (sid == Constants.PLACE_SID_KEYWORD) {
                    int cid = json.getInt(store.getPlaceSchema().ID.getName());
                    this.mEWhereService.getDBStoreManager().getEWhereStore().deletePlaceByCid(cid);
                    continue;
                }
                ids.add(Long.valueOf(sid));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only keyword entries were given, so no request is made.
        if (ids.isEmpty()) {
            //只有刪除keyword的狀況
            success = true;
        } else {
            try {
                // One request deletes all collected sids. Keyword deletions made above stay in
                // place even if this request fails.
                Response response = this.mEWhereService.getWebAPIManager().getEWhereWebAPI().place22().delete(ids);

                sLog.d("into deletePlaces, response==>" + response);
                if (response != null && response.getCode() == 200) {
                    sLog.d("into deletePlaces, getBody2JSONObject==>" + response.getBody2JSONObject().toString());
                    for (int i = 0; i < ids.size(); i++) {
                        // For each sid, its sequence rows are removed before its place row.
                        this.mEWhereService.getDBStoreManager().getEWhereStore().deleteSequencesByPlaceSid(ids.get(i));
                        this.mEWhereService.getDBStoreManager().getEWhereStore().deletePlaceBySid(ids.get(i));
                    }
                    success = true;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return success;
    }


    /**
     * 刪除標籤設定
     *
     * @param tagIds 要刪除的標籤 SID, 伺服器刪除成功後同時刪除其排序資料與標籤資料
     * @return
     */

    public JSONArray deleteTag(long[] tagIds) {
        // Returns the server's "tags" array, or null when the request fails.
        JSONArray json = null;

        ArrayList<Long> aTagIds = new ArrayList<>();

        for (int i = 0; i < tagIds.length; i++) {
            aTagIds.add(Long.valueOf(tagIds[i]));
        }

        // The long[] is boxed into a list because that is the form the API call takes.
        Response response = this.mEWhereService
                .getWebAPIManager().getEWhereWebAPI().place22().tagDelete(aTagIds);

        sLog.d("into usertagDelete, response==>" + response);
        if (response != null && response.getCode() == 200) {
            sLog.d("into usertagDelete, response.getBody2JSONObject==>" + response.getBody2JSONObject().toString());

            try {
                // Local deletion follows the ids the server echoes back, not the ids that were
                // requested.
                json = response.getBody2JSONObject().getJSONArray("tags");
                long[] sids = new long[json.length()];
                for (int i = 0; i < json.length(); i++) {
                    // optLong gives 0 for a missing id. Each tag's sequence rows are removed
                    // before any tag row.
                    sids[i] = json.getJSONObject(i).optLong("id");
                    this.mEWhereService.getDBStoreManager().getEWhereStore()
                            .deleteSequencesByTagSid(json.getJSONObject(i).optLong("id"));
                }
                // All echoed tag rows are removed in one call after their sequence rows.
                this.mEWhereService.getDBStoreManager().getEWhereStore().deleteTagBySids(sids);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return json;
    }

    /**
     * 取得 PlaceSidsWithTagIds  實體建構參數供其呼叫者使用
     *
     * @param placesSidsWithTagIds
     * @return
     * @see PlaceSidsWithTagIds
     */
    public JSONObject getPlacesJSON(ArrayList<PlaceSidsWithTagIds> placesSidsWithTagIds) {

        // Builds {"places": [...]} with one entry per element's toJSONObject, in list order; a
        // JSONException leaves what was built so far.
        JSONObject placeWithTag = new JSONObject();
        JSONArray placesAry = new JSONArray();

        try {
            for (int i = 0; i < placesSidsWithTagIds.size(); i++) {
                placesAry.put(placesSidsWithTagIds.get(i).toJSONObject());
            }
            placeWithTag.put("places", placesAry);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return placeWithTag;
    }

    /**
     * place 套用使用者標籤
     *
     * @param placesSidsWithTagIds
     * @return
     */

    public JSONArray placeApplyUserTag(ArrayList<PlaceSidsWithTagIds> placesSidsWithTagIds) {
        // Returns the server's "places" array after it has been written locally, or null on a
        // failed request.
        JSONArray jsonArray = null;
        JSONObject placeWithTag = getPlacesJSON(placesSidsWithTagIds);

        Response response = this.mEWhereService.getWebAPIManager().getEWhereWebAPI().place23().applyTag(placeWithTag);
        EWhereStoreInterface store = (EWhereStoreInterface) this.mEWhereService.getDBStoreManager().getEWhereStore();

        sLog.d("into applyUserTag 景點套用標籤---response--->" + response);
        if (response != null && response.getCode() == 200) {
            JSONObject body2JSONObject = response.getBody2JSONObject();
            try {
                jsonArray = body2JSONObject.getJSONArray("places");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject placeTagsObj = jsonArray.getJSONObject(i);

                    long placeSid = placeTagsObj.getLong("id");

                    // The place's existing rows removed by deleteSequencesByPlaceSidExcludeSelf
                    // are cleared before the returned tags are written, so the server's tag list
                    // replaces the local one instead of being merged into it.
                    store.deleteSequencesByPlaceSidExcludeSelf(placeSid);

                    JSONArray placeTagsAry = placeTagsObj.getJSONArray("tags");
                    // An empty "tags" array writes no rows, leaving only what the delete call
                    // kept.
                    if (placeTagsAry.length() > 0) {
                        for (int j = 0; j < placeTagsAry.length(); j++) {
                            JSONObject placeTagObj = placeTagsAry.getJSONObject(j);


                            long tagSid = placeTagObj.getLong("id");
                            long sequence = placeTagObj.getLong("sequence");
                            long updated_at = placeTagObj.getLong("updated_at");
                            // Argument order is (tag sid, place sid, sequence, updated_at), the
                            // same order used throughout the file.
                            store.createOrUpdateSequence(tagSid,placeSid,sequence,updated_at);


                        }
                    }
                }
            } catch (Exception e) {
                // Any exception stops processing; places handled before it stay written, and the
                // array is still returned.
                e.printStackTrace();
            }
        }

        return jsonArray;
    }

    /**
     * 取得 TagIdsWithPlaceSids  實體建構參數供其呼叫者使用
     *
     * @return
     * @see TagIdsWithPlaceSids
     */
    private JSONObject getTagsJSON(TagIdsWithPlaceSids... usertagIdsWithPlaceSids) {

        // Builds {"tags": [...]} from each argument's toJSONObject, in argument order.
        JSONObject tagWithPlace = new JSONObject();
        JSONArray tagsAry = new JSONArray();

        try {

            for (int i = 0; i < usertagIdsWithPlaceSids.length; i++) {
                tagsAry.put(usertagIdsWithPlaceSids[i].toJSONObject());
            }

            tagWithPlace.put("tags", tagsAry);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tagWithPlace;

    }

    /**
     * 標籤 套用地點
     * 需要將伺服器上傳遞回的資料解析到DB 序排
     *
     * @param usertagIdsWithPlaceSids
     * @return
     */


    public JSONArray usertagApplyPlace(TagIdsWithPlaceSids... usertagIdsWithPlaceSids) {

        sLog.d("into Test tagApplyPlace start");

        // Stays null unless a 200 response arrives whose "tags" array can be read.
        JSONArray usertagsAry = null;
        JSONObject tagWithPlace = getTagsJSON(usertagIdsWithPlaceSids);
        Response response = this.mEWhereService.getWebAPIManager().getEWhereWebAPI().place23().tagApplyPlace(tagWithPlace);
        sLog.d("into Test tagApplyPlace, response = [" + response + "]");

        EWhereStoreInterface store = (EWhereStoreInterface) this.mEWhereService.getDBStoreManager()
                .getEWhereStore();

        if (response != null && response.getCode() == 200) {
            try {
                //將回傳的資料轉入 DB 再顯示到UI
                JSONObject body = response.getBody2JSONObject();
                usertagsAry = body.getJSONArray("tags");


                //取得每一個標籤地點物件組
                for (int i = 0; i < usertagsAry.length(); i++) {
                    JSONObject tagPlacesObj = usertagsAry.getJSONObject(i);

                    //取得該標籤物件ID
                    long tagSid = tagPlacesObj.getLong("id");

                    //刪除除了0地點外(代表地點之排序 )的所有排序參考(即重新設定)
                    store.deleteSequencesByTagSidExcludeSelf(tagSid);

                    //取得新顯示之排序地點
                    JSONArray sequencePlaces = tagPlacesObj.getJSONArray("places");
                    // An empty "places" array writes nothing, so after the delete above the tag
                    // keeps only the rows that delete kept.
                    if (sequencePlaces.length() > 0) {

                        //對應每顆景點
                        for (int j = 0; j < sequencePlaces.length(); j++) {

                            JSONObject sequencePlace = sequencePlaces.getJSONObject(j);
                            //寫王景點與TAG 參考資料

                            store.createOrUpdateSequence(tagSid, sequencePlace.getLong("id"),
                                    sequencePlace.getLong("sequence"), sequencePlace.getLong("updated_at"));
                        }
                    }

                }


                // Runs only after every tag's sequence rows are written; the full server array is
                // then passed to the store.
                this.mEWhereService.getDBStoreManager().getEWhereStore().tagApplyPlaceSids(usertagsAry);

            } catch (JSONException e) {
                // A JSONException midway leaves earlier tags written, skips tagApplyPlaceSids, and
                // still returns the array read at the start.
                e.printStackTrace();
            }
        }

        return usertagsAry;
    }

    /**
     * 對於景點重新排列
     *
     * @param newPlace
     * @return
     */
    private ArrayList<PlaceItem> reOrderAllPlacesSequence(PlaceItem newPlace) {
        // newPlace goes first, so it gets the largest value. With two stored places and difference
        // D, newPlace gets 3D and the stored ones get 2D and D, in store order. Values are set on
        // the items only; nothing is written to the store here.
        ArrayList<PlaceItem> result = new ArrayList<>();
        result.add(newPlace);
        // T is inferred as PlaceItem here, which matches what getPlaces builds.
        ArrayList<PlaceItem> places = getPlaces();
        for (PlaceItem place : places) {
            result.add(place);
        }
        return reOrderPlaceItemsData(result);
    }

    /**
     * 對TAGVIEW 重新排列
     *
     * @param newTag
     * @return
     */
    private ArrayList<TagItem> reOrderAllTagsSequence(TagItem newTag) {
        // Puts the new tag at the head so it gets size times the difference; the stored tags
        // follow in the order getTags returns them.
        ArrayList<TagItem> result = new ArrayList<>();
        result.add(newTag);
        ArrayList<TagItem> tags = getTags();
        for (TagItem place : tags) {
            result.add(place);
        }
        return reOrderTagItemsData(result);
    }

    /**
     * 對 標籤排序 重新設定 所有排序資料 以等距差值重新設定
     *
     * @param tagSid
     * @param newPlace
     * @return
     */

    private ArrayList<PlaceItem> reOrderTagsPlacesSequence(long tagSid, PlaceItem newPlace) {
        // Same head-first layout, built over the places stored under tagSid.
        ArrayList<PlaceItem> result = new ArrayList<>();
        result.add(newPlace);
        ArrayList<PlaceItem> places = getPlacesByTagSids(tagSid);
        for (PlaceItem place : places) {
            result.add(place);
        }
        return reOrderPlaceItemsData(result);
    }

    /**
     * 對比伺服暨回傳資料與本地伺服暨資料 刪除需要移除的標籤
     * @param responseDataTagsAry
     */
    public void compareAndDeleteTagsSequenceNotExist(long placeSid,JSONArray responseDataTagsAry) {
        // A stored row of this place is kept only if its "place_tag_id" equals some "id" in the
        // response array; otherwise the (tag, place) row is deleted. Each stored row is checked
        // against the whole response, so the cost is rows times response length.
        try {
            JSONArray dbDataTagsAry = this.mEWhereService.getDBStoreManager().getEWhereStore().getSequencesByPlaceSid(placeSid);
            for(int i=0;i<dbDataTagsAry.length();i++){
                // A stored row without a readable place_tag_id throws; rows after it are not
                // checked.
                final long dbTagId =  dbDataTagsAry.getJSONObject(i).getLong("place_tag_id");
                boolean isRemove = true;
                for(int x=0;x<responseDataTagsAry.length();x++){
                    if(responseDataTagsAry.getJSONObject(x).getLong("id") == dbTagId){
                        isRemove = false;
                        break;
                    }
                }

                if(isRemove) {
                    sLog.d("into Test compareAndDeleteTagsSequenceNotExist 刪除了 placeSid=["+placeSid+"],tagId["+dbTagId+"]");
                    this.mEWhereService.getDBStoreManager().getEWhereStore().deleteSequence(dbTagId,placeSid);
                }else{
                    sLog.d("into Test compareAndDeleteTagsSequenceNotExist 沒有刪除 placeSid=["+placeSid+"],tagId["+dbTagId+"]");
                }
            }
        } catch (JSONException t) {
            t.printStackTrace();
        }
    }

    /**
     * 對比伺服暨回傳資料與本地伺服暨資料 刪除需要移除的景點
     * @param responseData
     */
    public void compareAndDeletePlacesSequenceNotExist(JSONObject responseData) {
        // The response must have both "id" (the tag sid) and "places"; if either is missing, the
        // JSONException is caught and nothing is deleted.
        try {
            final long tagSid = responseData.getLong("id");
            JSONArray responseDataPlacesAry = responseData.getJSONArray("places");

            JSONArray dbDataPlceasAry = this.mEWhereService.getDBStoreManager().getEWhereStore().getSequencesByUserTagSid(tagSid);
            for(int i=0;i<dbDataPlceasAry.length();i++){
                // A stored place_id absent from the response's "id" values has its (tagSid, place)
                // row deleted; matching rows stay.
                final long dbPlaceId =  dbDataPlceasAry.getJSONObject(i).getLong("place_id");
                boolean isRemove = true;
                for(int x=0;x<responseDataPlacesAry.length();x++){
                    if(responseDataPlacesAry.getJSONObject(x).getLong("id") == dbPlaceId){
                        isRemove = false;
                        break;
                    }
                }
                if(isRemove) {
                    this.mEWhereService.getDBStoreManager().getEWhereStore().deleteSequence(tagSid,dbPlaceId);
                }
            }
        } catch (JSONException t) {
            t.printStackTrace();
        }
    }



    /**
     * 取得某個標籤的新增地點
     * 某標籤新加景點 新加 景點原先tag sequence 鉅大來排序
     * @param tagPlacesObj
     * @return
     */
    private ArrayList<JSONObject> getNewTagPlacesWithCreatePriority (JSONObject tagPlacesObj){

        // Returns the response places that have no stored row for this tag yet, largest all-places
        // sequence first. The response objects themselves are changed: their "sequence" is
        // overwritten.
        ArrayList<JSONObject> newTagPlaces =  new ArrayList<>();

        try {
            //取得該標籤物件ID
            long tagSid = tagPlacesObj.getLong("id");
            //回傳的標籤地點陣列
            JSONArray tagPlacesAry = tagPlacesObj.getJSONArray("places");

            //DB上取得 該Tag 建構中的地點 景點排序
            JSONArray dbTagPlaceAry = this.mEWhereService.getDBStoreManager().getEWhereStore().getSequencesByUserTagSid(tagSid);

            sLog.d("tagPlacesAry ["+tagPlacesAry+"]");
            sLog.d("dbTagPlaceAry ["+dbTagPlaceAry+"]");
            for (int i=0;i<tagPlacesAry.length();i++){
                JSONObject tagPlaceObj =  tagPlacesAry.getJSONObject(i);
                // A place counts as new when no stored row for the tag has a matching "place_id".
                long tagPlaceSid  = tagPlaceObj.getLong("id");

                boolean isNew = true;
                for (int x =0;x<dbTagPlaceAry.length();x++)
                {
                    JSONObject dbTagPlaceObj = dbTagPlaceAry.getJSONObject(x);
                    long dbTagPlaceSid = dbTagPlaceObj.getLong("place_id");
                    if(tagPlaceSid == dbTagPlaceSid){
                        isNew = false;
                        break;
                    }
                }

                if(isNew){
                    sLog.d("isNew tagPlaceSid >>>>>> ["+tagPlaceSid+"]");
                    //若有新地點 以原來地點sequence 設定為其排序資料
                    JSONObject obj =this.mEWhereService.getDBStoreManager().getEWhereStore().getSequenceByUserTagSidAndPlaceId(0,tagPlaceSid);

                    // The all-places sequence (tag sid 0) replaces the server's value, so new
                    // places are ordered by their position in the full list.
                    long tagPlaceSequenceInAllPlace = obj.getLong("sequence");
                    tagPlaceObj.put("sequence",tagPlaceSequenceInAllPlace);
                    newTagPlaces.add(tagPlaceObj);
                }

            }

            //若大於一筆以上 進行 sequence 比較排序
            if(newTagPlaces.size()>1){
                //新增景點串列 以原有地點景點sequence 進行大排再小排序列 (最另一一個最後)
                Collections.sort(newTagPlaces,this.mNewTagPlacesPriorityComparator);
            }

        } catch (JSONException t) {
            // A JSONException returns whatever new places were collected before it, possibly
            // unsorted.
            t.printStackTrace();
        }

        return newTagPlaces;
    }


    /**
     * 比較 排序 排序規則 sequence大的排在前面
     */
    public class NewTagPlacesPriorityComparator implements Comparator<JSONObject> {

        /**
         * Larger sequence sorts first. A missing or unreadable "sequence" counts as 0 for that
         * object alone.
         */
        @Override
        public int compare(JSONObject o1, JSONObject o2) {

            long o1Sequence = 0;
            long o2Sequence = 0;
            try {
                o1Sequence = o1.getLong("sequence");
            } catch (JSONException t) {
                t.printStackTrace();
            }
            try {
                o2Sequence = o2.getLong("sequence");
            } catch (JSONException t) {
                t.printStackTrace();
            }
            // Equal values return 0, so ties keep their existing order.
            return o1Sequence > o2Sequence ? -1 : (o1Sequence < o2Sequence ? 1 : 0);
        }

    }

    /**
     * 套用排序列表並將伺服器回傳的排序寫入 DB
     * @param sequences
     */
    public JSONArray applySequence(ArrayList<SequenceInterface> sequences){
        // Returns the server's "tags" array after its rows are written, or null when the response
        // is null, non-200, has no body, has a missing or empty "tags", or an exception is thrown.
        Response response = this.mEWhereService.getWebAPIManager().getEWhereWebAPI().place23().applySequence(sequences);

        sLog.d("into Test apply sequences applySequence response  ["+response+"]");
        if(response != null && response.getCode() == 200){
            JSONObject json = response.getBody2JSONObject();
            if(json == null){
                return null;
            }
            try {


                JSONArray array = json.optJSONArray("tags");
                // An empty "tags" array returns null even on a 200 response.
                if(array == null || array.length() == 0){
                    return null;
                }

                for(int i=0;i<array.length();i++) {
                    JSONObject sequenceTag = array.getJSONObject(i);
                    long tagId = sequenceTag.getLong("id");
                    // A tag entry with "places" writes one (tag, place) row per place. Without
                    // "places", the entry's own sequence is written as the tag's row, with place
                    // sid 0.
                    if(sequenceTag.has("places")){
                        JSONArray sequencePlaces = sequenceTag.getJSONArray("places");
                        if(sequencePlaces.length()>0){
                            for(int x=0;x<sequencePlaces.length();x++){
                                JSONObject sequencePlace =sequencePlaces.getJSONObject(x);
                                this.mEWhereService.getDBStoreManager().getEWhereStore().createOrUpdateSequence(tagId,sequencePlace.getLong("id"),sequencePlace.getLong("sequence"),sequencePlace.getLong("updated_at"));

                            }
                        }
                    }else{
                        this.mEWhereService.getDBStoreManager().getEWhereStore().createOrUpdateSequence(sequenceTag.getLong("id"),0,sequenceTag.getLong("sequence"),sequenceTag.getLong("updated_at"));
                    }
                }

                return array;

            }catch (Exception e){
                // A failure midway returns null, although the rows written before it stay in the
                // store.
                e.printStackTrace();
            }

        }else{
            // Only a null or non-200 response is logged as a warning; the other null returns are
            // silent.
            sLog.w("applySequence failure response ["+response+"]");
        }
        return null;
    }
}
